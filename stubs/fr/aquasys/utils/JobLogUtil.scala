// Stand-in for the maker's utilities (fr.aquasys.utils): a job's log, one row a call in job_logs.
package fr.aquasys.utils

import anorm._
import fr.aquasys.daeau.job.model.JobState
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class JobLogUtil @Inject()(database: Database) {
  def log(jobExecutionId: Long, state: JobState.Value, message: String, value: String): Unit =
    database.withConnection { implicit c =>
      SQL"""insert into job_logs(jobexecutionid, state, message, value, logdate)
            values ($jobExecutionId, ${state.toString}, $message, $value, now())""".executeUpdate()
    }
}
