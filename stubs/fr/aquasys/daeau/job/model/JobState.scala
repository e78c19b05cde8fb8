// Stand-in for the maker's data library (fr.aquasys.daeau): the states of a job-log line.
package fr.aquasys.daeau.job.model

object JobState extends Enumeration {
  val INFO, ERROR, SUCCESS, NOTHING_TO_DO = Value
}
