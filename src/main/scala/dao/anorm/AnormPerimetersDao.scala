/*
 * Persists perimeter folders with Anorm SQL over a Play Database: the folders, their perimeters
 * and parcels, the deed rows that tie parcels to mortgages, owner groups with their private and
 * company owners, and folder events. Methods bind named parameters and map rows through the parser
 * of a domain type, and new ids are the current table maximum plus one, read just before the
 * insert. Reads such as getAll, getPerimeters and the parcel queries derive counts, city lists and
 * a status from correlated subqueries rather than from stored columns. createParcel and
 * updateParcel chain other methods here: they write the deed row, resolve an owner group through
 * getOwnerGroups or createOwnerGroup, attach owners with addPrivateOwnersToGroup and
 * addCompanyOwnersToGroup, and finish with createParcelGroup or updateParcelGroup. The folder,
 * perimeter, parcel and mortgage deletes clear dependent rows first and leave owner groups
 * untouched.
 */
package dao.anorm

import anorm.SqlParser.scalar
import anorm.{NamedParameter, SQL}
import dao.itf.PerimetersDao
import domain.perimeters.input._
import domain.perimeters.output._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import fr.aquasys.utils.StringUtil.inList

/**
 * Each method borrows its own connection, so methods that call others, such as createParcel and
 * updateParcel, run their steps on separate connections.
 */
class AnormPerimetersDao @Inject()(implicit database: Database) extends PerimetersDao {

  /**
   * Inside the cities subquery acdp names the parcels table and hides the outer perimeters alias.
   * The outer COUNT(acdp.idperimetre) still refers to the joined perimeters. The LEFT JOIN keeps
   * folders without perimeters, and COUNT of the column skips the nulls, so such a folder reports
   * 0 rather than 1.
   */
  override def getAll: Seq[PerimetersFolder] = {
    // withConnection borrows a pooled connection and returns it once the block ends. The `.*`
    // parser reads every row into a strict list, so the whole result is built before the
    // connection goes back; an empty folder table gives an empty Seq rather than an error.
    database.withConnection { implicit c =>
      // codestatut is recomputed here instead of read from the stored column. Parcel rows are
      // grouped, a group with no idgroupe scores 0 and one with a group scores 2, and the folder
      // takes the MIN, so one unassigned parcel among ten gives 0. A folder with no parcels yields
      // no rows, and MIN then returns null.
      SQL(
        """
                SELECT
                    acd.iddossier,
                    acd.nomcaptage,
                    acd.identifiant,
                    acd.codecollectivite,

                    (SELECT MIN(status.calculatedStatus)
                        from (
                            SELECT
                                CASE
                                    WHEN COUNT(acd.*) = 0 THEN 1
                                    WHEN acdp2.idgroupe is null THEN 0
                                    ELSE 2
                                    END calculatedStatus
                            FROM aep_captages_dossiers_parcelles acdp2
                            WHERE acdp2.iddossier = acd.iddossier
                            GROUP BY acdp2.idparcelle, acdp2.idperimetre, acdp2.section, acdp2.parcelle, acdp2.idgroupe
                        ) as status
                    ) as codestatut,

                    acd.codeetat,
                    acd.sau,
                    acd.sauperimetre,
                    acd.datemaj,
                    acd.loginmaj,
                    acd.datedebut,
                    acd.libellecommune,

                   (SELECT STRING_AGG(DISTINCT acdp.codecommune, ',')
                    FROM aep_captages_dossiers_parcelles acdp
                    WHERE acdp.iddossier = acd.iddossier) AS cities,

                   COUNT(acdp.idperimetre) as perimeters
            FROM aep_captages_dossiers acd
                LEFT JOIN aep_captages_dossiers_perimetres acdp ON acdp.iddossier = acd.iddossier
            GROUP BY acd.iddossier, acd.nomcaptage, acd.identifiant, acd.codecollectivite, acd.codestatut, acd.codeetat, acd.sau, acd.sauperimetre, acd.datemaj, acd.loginmaj, acd.datedebut, acd.libellecommune;
        """)
        .as(PerimetersFolder.parser.*)
    }
  }

  /**
   * With the WHERE on acd.iddossier and the GROUP BY led by the same column, at most one row can
   * come back, so the single parser can only fail on absence, never on a duplicate. The return
   * type is not an Option, so callers that may pass an unknown id must handle the exception.
   */
  override def get(folderId: Int): PerimetersFolder = {
    database.withConnection { implicit c =>
      // Same query as getAll, narrowed to one folder. single throws when no folder has this id.
      SQL(
        """
                SELECT
                    acd.iddossier,
                    acd.nomcaptage,
                    acd.identifiant,
                    acd.codecollectivite,

                    (SELECT MIN(status.calculatedStatus)
                        from (
                            SELECT
                                CASE
                                    WHEN COUNT(acd.*) = 0 THEN 1
                                    WHEN acdp2.idgroupe is null THEN 0
                                    ELSE 2
                                    END calculatedStatus
                            FROM aep_captages_dossiers_parcelles acdp2
                            WHERE acdp2.iddossier = acd.iddossier
                            GROUP BY acdp2.idparcelle, acdp2.idperimetre, acdp2.section, acdp2.parcelle, acdp2.idgroupe
                        ) as status
                    ) as codestatut,

                    acd.codeetat,
                    acd.sau,
                    acd.sauperimetre,
                    acd.datemaj,
                    acd.loginmaj,
                    acd.datedebut,
                    acd.libellecommune,

                   (SELECT STRING_AGG(DISTINCT acdp.codecommune, ',')
                    FROM aep_captages_dossiers_parcelles acdp
                    WHERE acdp.iddossier = acd.iddossier) AS cities,

                   COUNT(acdp.idperimetre) as perimeters
            FROM aep_captages_dossiers acd
                LEFT JOIN aep_captages_dossiers_perimetres acdp ON acdp.iddossier = acd.iddossier
            WHERE acd.iddossier = {id}
            GROUP BY acd.iddossier, acd.nomcaptage, acd.identifiant, acd.codecollectivite, acd.codestatut, acd.codeetat, acd.sau, acd.sauperimetre, acd.datemaj, acd.loginmaj, acd.datedebut, acd.libellecommune;
        """)
        .on("id" -> folderId)
        .as(PerimetersFolder.parser.single)
    }
  }

  /**
   * Returns the inserted row count, not the new iddossier. datemaj and datedebut both get the same
   * creation time.
   */
  override def createPerimetersFolder(perimetersFolderInput: PerimetersFolderInput, user: String): Int = {
    // The id lookup and the insert run one after the other on this connection, with nothing
    // between them that reserves the id.
    database.withConnection { implicit c =>
      // The next id is the table maximum plus one, and coalesce gives 1 on an empty table. Ids 3
      // and 7 lead to 8.
      val newId = SQL("SELECT coalesce(max(iddossier)+1, 1) FROM aep_captages_dossiers").as(scalar[Int].single)
      // toDate converts the Joda DateTime to a java.util.Date, the form Anorm binds as a timestamp
      // parameter, and it is read once so both placeholders below get the very same value.
      val startDate = DateTime.now().toDate

      // Twelve columns are filled from eleven parameters because startDate is bound twice. The
      // status given in the input is stored in codestatut, but getAll and get recompute it from
      // the parcels, so this stored value is not what those reads return.
      SQL(
        """
              INSERT INTO aep_captages_dossiers (
                iddossier,
                nomcaptage,
                identifiant,
                codecollectivite,
                codestatut,
                codeetat,
                sau,
                sauperimetre,
                datemaj,
                loginmaj,
                datedebut,
                libellecommune
              ) VALUES (
                {newId},
                {name},
                {identifier},
                {collectivity},
                {status},
                {state},
                {sau},
                {perimeterSau},
                {startDate},
                {user},
                {startDate},
                {cityName}
              )
        """)
        .on(
          "newId" -> newId,
          "name" -> perimetersFolderInput.name,
          "identifier" -> perimetersFolderInput.identifier,
          "collectivity" -> perimetersFolderInput.collectivity,
          "status" -> perimetersFolderInput.status,
          "state" -> perimetersFolderInput.state,
          "sau" -> perimetersFolderInput.sau,
          "perimeterSau" -> perimetersFolderInput.perimeterSau,
          "startDate" -> startDate,
          "user" -> user,
          "cityName" -> perimetersFolderInput.cityName
        )
        .executeUpdate()
    }
  }

  /**
   * datedebut keeps its creation value. codestatut is written here, but getAll and get report the
   * computed status instead. Returns 0 when no folder has this id.
   */
  override def updatePerimetersFolder(perimetersFolder: PerimetersFolder, user: String): Int = {
    // Every listed column is overwritten from the given folder, so a caller must pass the full
    // current record; fields not meant to change must still carry their present values. loginmaj
    // records the user argument, not any login held on the folder object.
    database.withConnection { implicit c =>
      SQL(
        """
              UPDATE aep_captages_dossiers SET
              nomcaptage = {name},
              identifiant = {identifier},
              codecollectivite = {collectivity},
              codestatut = {status},
              codeetat = {state},
              sau = {sau},
              sauperimetre = {perimeterSau},
              datemaj = {updateDate},
              loginmaj = {user},
              libellecommune = {cityName}
              WHERE iddossier = {folderId}
        """)
        .on(
          "folderId" -> perimetersFolder.folderId,
          "name" -> perimetersFolder.name,
          "identifier" -> perimetersFolder.identifier,
          "collectivity" -> perimetersFolder.collectivity,
          "status" -> perimetersFolder.status,
          "state" -> perimetersFolder.state,
          "sau" -> perimetersFolder.sau,
          "perimeterSau" -> perimetersFolder.perimeterSau,
          "updateDate" -> DateTime.now().toDate,
          "user" -> user,
          "cityName" -> perimetersFolder.cityName
        )
        .executeUpdate()
    }
  }

  /**
   * Rows keyed by the folder are deleted first and the folder row last. Owner groups and owners
   * reached through idgroupe are kept. The result is the count of the final statement: 1 for an
   * existing folder, 0 otherwise.
   */
  override def deletePerimetersFolder(folderId: Int): Int = {
    // withConnection is used rather than withTransaction, so each of the five deletes takes effect
    // on its own as it completes, in the order written.
    database.withConnection { implicit c =>
      // Events hang only on the folder, so iddossier alone selects them.
      SQL("DELETE FROM aep_captages_dossiers_evenements WHERE iddossier = {folderId}").on("folderId" -> folderId).executeUpdate()
      // Deeds of every perimeter and parcel in the folder go here, before the parcels they name by
      // idparcelle. The mortgages those deeds referred to stay in aep_captages_dossiers_hyp.
      SQL("DELETE FROM aep_captages_dossiers_actes WHERE iddossier = {folderId}").on("folderId" -> folderId).executeUpdate()
      // Removing the parcels drops the folder's links to owner groups through idgroupe, while the
      // group rows themselves remain for other folders to find through getOwnerGroups.
      SQL("DELETE FROM aep_captages_dossiers_parcelles WHERE iddossier = {folderId}").on("folderId" -> folderId).executeUpdate()
      // Perimeter rows go only after their parcels, the same order deletePerimeter keeps.
      SQL("DELETE FROM aep_captages_dossiers_perimetres WHERE iddossier = {folderId}").on("folderId" -> folderId).executeUpdate()
      // If this folder row was already gone, the child deletes above still ran and the method
      // returns 0.
      SQL("DELETE FROM aep_captages_dossiers WHERE iddossier = {folderId}").on("folderId" -> folderId).executeUpdate()
    }
  }

  /**
   * Throughout this class, typeproprietaire 1 marks private-owner rows in the group table and 0
   * company-owner rows. Owners are reached through the groups of the folder's parcels. IN returns
   * each owner once even when it sits in several groups.
   */
  override def getPerimetersFolderPrivateOwners(folderId: Int): Seq[PrivateOwner] = {
    // Owners come back as stored, with nothing tying each to a particular parcel or perimeter, and
    // in whatever order the database returns them.
    database.withConnection { implicit c =>
      // A folder whose parcels all have a null idgroupe yields an empty list, because IN over only
      // nulls is never true; the same holds for a folder with no parcels.
      SQL(
        """
                select *
                from aep_captages_dossiers_proprio_prives acdpp
                where acdpp.idproprietaire in (
                    SELECT acdpg.idproprietaire
                    FROM aep_captages_dossiers_proprio_group acdpg
                    WHERE acdpg.typeproprietaire = 1 and acdpg.idgroupe in (
                        select idgroupe
                        from aep_captages_dossiers_parcelles acdp2
                        where acdp2.iddossier = {folderId}
                    )
                 )
        """)
        .on("folderId" -> folderId)
        .as(PrivateOwner.parser.*)
    }
  }

  /**
   * The LEFT JOIN keeps company owners with no matching intervenant; their siret comes back null.
   */
  override def getPerimetersFolderCompanyOwners(folderId: Int): Seq[CompanyOwner] = {
    // Follows the same group path as getPerimetersFolderPrivateOwners, with typeproprietaire 0 and
    // the company table; the columns are listed one by one so that siret from intervenants rides
    // along on each row read by CompanyOwner.parser.
    database.withConnection { implicit c =>
      SQL(
        """
                select acdpe.idproprietaire, acdpe.codeintervenant, acdpe.nom, acdpe.commentaire, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete, i.siret
                from aep_captages_dossiers_proprio_ent acdpe
                    LEFT JOIN intervenants i ON i.codeintervenant = acdpe.codeintervenant
                where acdpe.idproprietaire in (
                    SELECT acdpg.idproprietaire
                    FROM aep_captages_dossiers_proprio_group acdpg
                    WHERE acdpg.typeproprietaire = 0 and acdpg.idgroupe in (
                        select idgroupe
                        from aep_captages_dossiers_parcelles acdp2
                        where acdp2.iddossier = {folderId}
                    )
                )
        """)
        .on("folderId" -> folderId)
        .as(CompanyOwner.parser.*)
    }
  }

  /**
   * Each perimeter of the folder comes back with four values computed by correlated subqueries
   * rather than stored: the distinct city codes of its parcels joined by commas, its parcel count,
   * its owner count and its status. Parcels in cities X, X and Y give cities holding X and Y once
   * each; a perimeter with no parcels gets null cities and 0 for both counts.
   */
  override def getPerimeters(folderId: Int): Seq[Perimeter] = {
    // Every selected stored column is in the GROUP BY and each (iddossier, idperimetre) pair is
    // one row, so grouping never merges two perimeters; the subqueries read iddossier and
    // idperimetre from the outer row to stay within that perimeter.
    database.withConnection { implicit c =>
      // nbproprietaires counts group rows that carry an owner. The row createOwnerGroup inserts
      // without idproprietaire is left out, and an owner in two of the perimeter's groups counts
      // twice. status follows the folder's MIN rule per perimeter and is null for a perimeter with
      // no parcels.
      SQL(
        """
                SELECT
                    acdp.iddossier,
                    acdp.idperimetre,
                    acdp.typeperimetre,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.nomperimetre,
                    acdp.zonage,

                    (SELECT STRING_AGG(DISTINCT acdp2.codecommune, ',')
                     FROM aep_captages_dossiers_parcelles acdp2
                     WHERE acdp2.iddossier = acdp.iddossier AND acdp2.idperimetre = acdp.idperimetre) AS cities,

                    (SELECT COUNT(*) FROM aep_captages_dossiers_parcelles WHERE iddossier = acdp.iddossier AND idperimetre = acdp.idperimetre) as nbparcelles,

                    (SELECT COUNT(*)
                        FROM aep_captages_dossiers_proprio_group acdpg
                        WHERE acdpg.idproprietaire is not null and acdpg.idgroupe in (
                            select idgroupe
                            from aep_captages_dossiers_parcelles acdp2
                            where acdp2.iddossier = acdp.iddossier AND acdp2.idperimetre = acdp.idperimetre
                        )
                    ) as nbproprietaires,

                    (SELECT MIN(status.calculatedStatus)
                     from (SELECT
                               CASE
                                   WHEN COUNT(acdp.*) = 0 THEN 1
                                   WHEN acdp2.idgroupe is null THEN 0
                                   ELSE 2
                                   END calculatedStatus
                           FROM aep_captages_dossiers_parcelles acdp2
                           WHERE acdp2.iddossier = acdp.iddossier AND acdp2.idperimetre = acdp.idperimetre
                           GROUP BY acdp2.idparcelle, acdp2.idperimetre, acdp2.section, acdp2.parcelle, acdp2.idgroupe) as status) as status
                FROM
                    aep_captages_dossiers_perimetres acdp
                WHERE
                    acdp.iddossier = {folderId}
                GROUP BY
                    acdp.idperimetre,
                    acdp.iddossier,
                    acdp.nomperimetre,
                    acdp.typeperimetre,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.zonage;
        """)
        .on("folderId" -> folderId)
        .as(Perimeter.parser.*)
    }
  }

  /**
   * Reads the stored columns only. singleOpt yields None when absent and fails on more than one
   * row.
   */
  override def getPerimeter(folderId: Int, perimeterId: Int): Option[Perimeter] = {
    database.withConnection { implicit c =>
      // The key is the pair of folder and perimeter, since idperimetre alone repeats across
      // folders: createPerimeter numbers perimeters within their folder, so folders 1 and 2 can
      // both hold a perimeter 1.
      SQL(
        """
            select *
            from aep_captages_dossiers_perimetres
            where iddossier = {folderId} and idperimetre = {perimeterId}
        """)
        .on("folderId" -> folderId, "perimeterId" -> perimeterId)
        .as(Perimeter.parser.singleOpt)
    }
  }

  /**
   * Returns the new idperimetre together with the inserted row count.
   */
  override def createPerimeter(perimeterInput: PerimeterInput, user: String): (Int, Int) = {
    // The id lookup is scoped by the input's folderId; no folder row is read, so the folderId is
    // taken as given.
    database.withConnection { implicit c =>
      // Perimeter ids are numbered within their folder: a folder holding 1 and 2 gets 3, and a
      // folder with none starts at 1.
      val newId = SQL("SELECT coalesce(max(idperimetre)+1, 1) FROM aep_captages_dossiers_perimetres where iddossier = {folderId}")
        .on("folderId" -> perimeterInput.folderId)
        .as(scalar[Int].single)

      // result is the inserted row count, 1 when the insert succeeds; a failing insert throws from
      // executeUpdate instead. The tuple lets the caller address the new perimeter by id without
      // looking it up by name.
      val result = SQL(
        """
              INSERT INTO aep_captages_dossiers_perimetres (
                iddossier,
                idperimetre,
                typeperimetre,
                datemaj,
                loginmaj,
                nomperimetre,
                zonage
              ) VALUES (
                {folderId},
                {newId},
                {perimeterType},
                {updateDate},
                {user},
                {name},
                {zoning}
              )
        """)
        .on(
          "folderId" -> perimeterInput.folderId,
          "newId" -> newId,
          "perimeterType" -> perimeterInput.perimeterType,
          "updateDate" -> DateTime.now().toDate,
          "user" -> user,
          "name" -> perimeterInput.name,
          "zoning" -> perimeterInput.zoning
        )
        .executeUpdate()

      (newId, result)
    }
  }

  /**
   * Overwrites type, name and zoning and stamps datemaj and loginmaj; iddossier and idperimetre
   * only select the row and are never written, so a perimeter cannot move between folders here.
   * Returns 0 when the pair matches nothing.
   */
  override def updatePerimeter(perimeter: Perimeter, user: String): Int = {
    database.withConnection { implicit c =>
      SQL(
        """
              UPDATE aep_captages_dossiers_perimetres SET
                typeperimetre = {perimeterType},
                datemaj = {updateDate},
                loginmaj = {user},
                nomperimetre = {name},
                zonage = {zoning}
              WHERE
                iddossier = {folderId} AND
                idperimetre = {perimeterId}
        """)
        .on(
          "folderId" -> perimeter.folderId,
          "perimeterId" -> perimeter.perimeterId,
          "perimeterType" -> perimeter.perimeterType,
          "updateDate" -> DateTime.now().toDate,
          "user" -> user,
          "name" -> perimeter.name,
          "zoning" -> perimeter.zoning
        )
        .executeUpdate()
    }
  }

  /**
   * Deeds go first, then parcels, then the perimeter row. Folder events and owner groups stay. The
   * result is the perimeter row count.
   */
  override def deletePerimeter(folderId: Int, perimeterId: Int): Int = {
    database.withConnection { implicit c =>
      // Only deeds with this idperimetre are removed; deeds of the folder's other perimeters stay.
      SQL(
        """
              DELETE FROM aep_captages_dossiers_actes WHERE
              iddossier = {folderId} AND
              idperimetre = {perimeterId}
        """)
        .on("folderId" -> folderId,
          "perimeterId" -> perimeterId)
        .executeUpdate()

      // Removing the parcels matters because createPerimeter's max-plus-one hands this idperimetre
      // out again when it was the highest in the folder; leftover parcels would then show up under
      // the new perimeter. Their owner groups stay.
      SQL(
        """
              DELETE FROM aep_captages_dossiers_parcelles WHERE
              iddossier = {folderId} AND
              idperimetre = {perimeterId}
        """)
        .on("folderId" -> folderId,
          "perimeterId" -> perimeterId)
        .executeUpdate()

      // The count of this last statement is returned, so 0 means no such perimeter even if the
      // first two statements removed rows.
      SQL(
        """
              DELETE FROM aep_captages_dossiers_perimetres WHERE
              iddossier = {folderId} AND
              idperimetre = {perimeterId}
        """)
        .on("folderId" -> folderId,
          "perimeterId" -> perimeterId)
        .executeUpdate()
    }
  }

  /**
   * singleOpt fails if two perimeters of the folder share this name.
   */
  override def getPerimeterId(folderId: Int, name: String): Option[Int] = {
    // The name is compared with plain equality, so no trimming or pattern matching takes place;
    // None comes back when the folder has no perimeter of that name.
    database.withConnection { implicit c =>
      SQL(
        """
            select idperimetre
            from aep_captages_dossiers_perimetres
            where iddossier = {folderId} and nomperimetre = {name}
        """)
        .on("folderId" -> folderId, "name" -> name)
        .as(scalar[Int].singleOpt)
    }
  }

  /**
   * Returns each parcel of the folder, across all its perimeters, with its deed's idhypotheque and
   * its group's communal account joined in and the ids of its private and company owners attached.
   * One query loads the parcels and each grouped parcel adds two, so ten parcels that all have a
   * group cost 1 + 2 × 10 = 21 queries.
   */
  override def getFolderParcels(folderId: Int): Seq[PerimeterParcelOwners] = {
    // The parsed parcels form a strict List, so the map below runs before withConnection returns
    // and every owner query reuses this same connection.
    database.withConnection { implicit c =>
      // The group table holds one row per owner, so the join repeats each parcel. Grouping on
      // every selected column folds identical rows back together. A parcel still appears more than
      // once when it has several deeds with different idhypotheque.
      val parcels = SQL(
        """
                SELECT
                    acdp.iddossier,
                    acdp.idperimetre,
                    acdp.idparcelle,
                    acdp.parcelle,
                    acdp.section,
                    acdp.surface,
                    acdp.indemniteproprietaire,
                    acdp.indemniteexploitant,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.subdivision,
                    acdp.classeterre,
                    acdp.idgroupe,
                    acdp.codecommune,
                    acdp.adresse,
                    acda.idhypotheque,
                    acdpg.comptecommunal
                FROM aep_captages_dossiers_parcelles acdp
                    LEFT JOIN aep_captages_dossiers_actes acda ON acda.iddossier = acdp.iddossier AND acda.idperimetre = acdp.idperimetre AND acda.idparcelle = acdp.idparcelle
                    LEFT JOIN aep_captages_dossiers_proprio_group acdpg ON acdpg.idgroupe = acdp.idgroupe
                WHERE acdp.iddossier = {folderId}
                GROUP BY
                    acdp.iddossier,
                    acdp.idperimetre,
                    acdp.idparcelle,
                    acdp.parcelle,
                    acdp.section,
                    acdp.surface,
                    acdp.indemniteproprietaire,
                    acdp.indemniteexploitant,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.subdivision,
                    acdp.classeterre,
                    acdp.idgroupe,
                    acdp.codecommune,
                    acdp.adresse,
                    acda.idhypotheque,
                    acdpg.comptecommunal;
        """)
        .on("folderId" -> folderId)
        .as(PerimeterParcel.parser.*)

      // Rows keep the order the grouped query returns; the SQL has no ORDER BY, so that order is
      // not fixed.
      parcels
        .map { p =>
          // None means the parcel has no group. Some of an empty list means the group has no
          // private owner. Each grouped parcel costs two more queries.
          val parcelPrivateOwners =
            // groupId is bound as an Option, which Anorm turns into its value; the isDefined guard
            // means this query never runs with a null group.
            if(p.groupId.isDefined) {
              // Only idproprietaire is selected, so the result is a list of owner ids rather than
              // full owner rows; getParcel is the method that returns full records.
              Some(
                SQL(
                  """
                    select idproprietaire
                        from aep_captages_dossiers_proprio_prives acdpp
                        where acdpp.idproprietaire in (
                            SELECT acdpg.idproprietaire
                            FROM aep_captages_dossiers_proprio_group acdpg
                            WHERE acdpg.typeproprietaire = 1 and acdpg.idgroupe = {groupId}
                        )
                """)
                  .on("groupId" -> p.groupId)
                  .as(scalar[Int].*)
              )
            }
            else None

          // Company owners of the same group are read the same way, with typeproprietaire 0 and
          // the company table, so a parcel with a group gets two lists that may each be empty.
          val parcelCompanyOwners =
            if(p.groupId.isDefined) {
              Some(
                SQL(
                  """
                    select idproprietaire
                        from aep_captages_dossiers_proprio_ent acdpe
                        where acdpe.idproprietaire in (
                            SELECT acdpg.idproprietaire
                            FROM aep_captages_dossiers_proprio_group acdpg
                            WHERE acdpg.typeproprietaire = 0 and acdpg.idgroupe = {groupId}
                        )
                """)
                  .on("groupId" -> p.groupId)
                  .as(scalar[Int].*)
              )
            }
            else None

          // folderId comes from the argument; the WHERE clause makes it equal to p.folderId.
          PerimeterParcelOwners(folderId, p.perimeterId, p.parcelId, p.parcel, p.section, p.area, p.ownerIndemnity,
            p.operatorIndemnity, p.updateDate, p.updateLogin, p.subdivision, p.classOfDirt, p.groupId, p.cityCode,
            p.address, p.hypothecary, parcelPrivateOwners, parcelCompanyOwners, p.communalAccount)
        }
    }
  }

  /**
   * Returns the parcels of one perimeter with the same joins, grouping and per-parcel owner
   * lookups as getFolderParcels, so the query count again grows by two for each grouped parcel.
   */
  override def getParcels(folderId: Int, perimeterId: Int): Seq[PerimeterParcelOwners] = {
    // As in getFolderParcels, the strict list lets the owner queries in the map run on this
    // connection before it is released.
    database.withConnection { implicit c =>
      // Same shape as getFolderParcels, narrowed to one perimeter.
      val parcels = SQL(
         """
                SELECT
                    acdp.iddossier,
                    acdp.idperimetre,
                    acdp.idparcelle,
                    acdp.parcelle,
                    acdp.section,
                    acdp.surface,
                    acdp.indemniteproprietaire,
                    acdp.indemniteexploitant,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.subdivision,
                    acdp.classeterre,
                    acdp.idgroupe,
                    acdp.codecommune,
                    acdp.adresse,
                    acda.idhypotheque,
                    acdpg.comptecommunal
                FROM aep_captages_dossiers_parcelles acdp
                    LEFT JOIN aep_captages_dossiers_actes acda ON acda.iddossier = acdp.iddossier AND acda.idperimetre = acdp.idperimetre AND acda.idparcelle = acdp.idparcelle
                    LEFT JOIN aep_captages_dossiers_proprio_group acdpg ON acdpg.idgroupe = acdp.idgroupe
                WHERE acdp.iddossier = {folderId} AND acdp.idperimetre = {perimeterId}
                GROUP BY
                    acdp.iddossier,
                    acdp.idperimetre,
                    acdp.idparcelle,
                    acdp.parcelle,
                    acdp.section,
                    acdp.surface,
                    acdp.indemniteproprietaire,
                    acdp.indemniteexploitant,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.subdivision,
                    acdp.classeterre,
                    acdp.idgroupe,
                    acdp.codecommune,
                    acdp.adresse,
                    acda.idhypotheque,
                    acdpg.comptecommunal;
        """)
        .on("folderId" -> folderId, "perimeterId" -> perimeterId)
        .as(PerimeterParcel.parser.*)

      parcels
        .map { p =>
          // Same None versus Some(empty) rule as getFolderParcels.
          val parcelPrivateOwners =
            if(p.groupId.isDefined) {
              Some(
                SQL(
                  """
                    select idproprietaire
                        from aep_captages_dossiers_proprio_prives acdpp
                        where acdpp.idproprietaire in (
                            SELECT acdpg.idproprietaire
                            FROM aep_captages_dossiers_proprio_group acdpg
                            WHERE acdpg.typeproprietaire = 1 and acdpg.idgroupe = {groupId}
                        )
                """)
                  .on("groupId" -> p.groupId)
                  .as(scalar[Int].*)
              )
            }
            else None

          val parcelCompanyOwners =
            if(p.groupId.isDefined) {
              Some(
                SQL(
                  """
                    select idproprietaire
                        from aep_captages_dossiers_proprio_ent acdpe
                        where acdpe.idproprietaire in (
                            SELECT acdpg.idproprietaire
                            FROM aep_captages_dossiers_proprio_group acdpg
                            WHERE acdpg.typeproprietaire = 0 and acdpg.idgroupe = {groupId}
                        )
                """)
                  .on("groupId" -> p.groupId)
                  .as(scalar[Int].*)
              )
            }
            else None

          // Both folderId and perimeterId come from the arguments, which the WHERE clause makes
          // equal to p.folderId and p.perimeterId.
          PerimeterParcelOwners(folderId, perimeterId, p.parcelId, p.parcel, p.section, p.area, p.ownerIndemnity,
            p.operatorIndemnity, p.updateDate, p.updateLogin, p.subdivision, p.classOfDirt, p.groupId, p.cityCode,
            p.address, p.hypothecary, parcelPrivateOwners, parcelCompanyOwners, p.communalAccount)
        }
    }
  }

  /**
   * Looks up one parcel by city code, section and parcel number across every folder and attaches
   * full owner records rather than ids. The three keys come from options, so a None key binds
   * null, = null is never true, and the whole lookup returns None.
   */
  override def getParcel(searchParcelsInput: SearchParcelsInput): Option[PerimeterParcelWithOwners] = {
    database.withConnection { implicit c =>
      // Searches across all folders. When the same city, section and parcel appear in several, the
      // most recently updated row wins.
      val parcel = SQL(
        """
                SELECT
                    acdp.iddossier,
                    acdp.idperimetre,
                    acdp.idparcelle,
                    acdp.parcelle,
                    acdp.section,
                    acdp.surface,
                    acdp.indemniteproprietaire,
                    acdp.indemniteexploitant,
                    acdp.datemaj,
                    acdp.loginmaj,
                    acdp.subdivision,
                    acdp.classeterre,
                    acdp.idgroupe,
                    acdp.codecommune,
                    acdp.adresse,
                    acda.idhypotheque,
                    acdpg.comptecommunal
                FROM aep_captages_dossiers_parcelles acdp
                    LEFT JOIN aep_captages_dossiers_actes acda ON acda.iddossier = acdp.iddossier AND acda.idperimetre = acdp.idperimetre AND acda.idparcelle = acdp.idparcelle
                    LEFT JOIN aep_captages_dossiers_proprio_group acdpg ON acdpg.idgroupe = acdp.idgroupe
                WHERE acdp.codecommune = {codeCommune} AND acdp.section = {section} AND acdp.parcelle = {parcel}
                order by acdp.datemaj desc limit 1
        """)
        .on("codeCommune" -> searchParcelsInput.cityCode, "section" -> searchParcelsInput.section, "parcel" -> searchParcelsInput.parcel)
        .as(PerimeterParcel.parser.singleOpt)

      // A missing parcel gives None at once, and no owner query runs.
      parcel match {
        case Some(p) => {
          val (parcelPrivateOwners, parcelCompanyOwners) =
            // Owners are fetched only when both communal account and city code are set, yet the
            // lookup goes by idgroupe. A missing groupId binds null, matches nothing and gives
            // Some of an empty list.
            if(p.communalAccount.isDefined && p.cityCode.isDefined) {
              val privateOwners =
                // The WHERE on acdpg drops owners without a group row, so the left join behaves as
                // an inner one.
                Some(
                  SQL(
                    """
                    select acdpp.*, acdpg.comptecommunal
                    from aep_captages_dossiers_proprio_prives acdpp
                        left join aep_captages_dossiers_proprio_group acdpg on acdpp.idproprietaire = acdpg.idproprietaire
                    where acdpg.typeproprietaire = 1 and acdpg.idgroupe = {groupId}
                """)
                    .on("groupId" -> p.groupId)
                    .as(PrivateOwnerGroup.parser.*)
                )

              // The company query also takes siret through a left join on intervenants, so a
              // company without one still comes back with siret null; the filter on acdpg again
              // turns the first join into an inner one.
              val companyOwners =
                Some(
                  SQL(
                    """
                    select acdpe.*, i.siret, acdpg.comptecommunal
                    from aep_captages_dossiers_proprio_ent acdpe
                        left join aep_captages_dossiers_proprio_group acdpg on acdpe.idproprietaire = acdpg.idproprietaire
                        left join intervenants i ON i.codeintervenant = acdpe.codeintervenant
                    where acdpg.typeproprietaire = 0 and acdpg.idgroupe = {groupId}
                """)
                    .on("groupId" -> p.groupId)
                    .as(CompanyOwnerGroup.parser.*)
                )

              (privateOwners, companyOwners)
            }
            else (None, None)

          // Unlike getFolderParcels, folderId and perimeterId come from the row itself, because
          // this search is not scoped to one folder; the owner lists hold full records with their
          // comptecommunal instead of ids.
          Some(PerimeterParcelWithOwners(p.folderId, p.perimeterId, p.parcelId, p.parcel, p.section, p.area, p.ownerIndemnity,
            p.operatorIndemnity, p.updateDate, p.updateLogin, p.subdivision, p.classOfDirt, p.groupId, p.cityCode,
            p.address, p.hypothecary, parcelPrivateOwners, parcelCompanyOwners, p.communalAccount))

        }
        case None => None
      }
    }
  }

  /**
   * Registers the parcel in agri_parcelles when searchParcels finds no parcel with exactly its
   * section and number, then adds the folder parcel row with idparcelle newId and the given group.
   * An existing parcel 112 does not stand for a new parcel 12.
   */
  def createParcelGroup(newId: Int, groupId: Option[Int], perimeterParcelInput: PerimeterParcelInput, user: Option[String]): Int = {
    // Called by createParcel with the id already used for the deed row, so the folder parcel and
    // its deed share one idparcelle.
    database.withConnection { implicit c =>
      // The three search keys come from the parcel input; a None key drops that filter in
      // searchParcels, so fewer keys widen the search.
      val searchParcelsInput = SearchParcelsInput(perimeterParcelInput.cityCode, perimeterParcelInput.section, perimeterParcelInput.parcel)
      // searchParcels borrows a second connection while this one is held, so this call needs two
      // free connections in the pool. forall is true for None, so when the input has no section,
      // any found parcel passes that test; city needs no extra check because searchParcels already
      // matches it exactly.
      val findedParcels = searchParcels(searchParcelsInput)
        .filter(p => perimeterParcelInput.section.forall(p.section.contains) && perimeterParcelInput.parcel.forall(p.parcel.contains))

      // Only when nothing matches is a new agri parcel written; a match leaves agri_parcelles as
      // it is, and in neither case is the agri identifiant written to the folder parcel row.
      if (findedParcels.isEmpty) {
        // agri ids follow the max-plus-one rule, starting at 1 on an empty table.
        val agriParcelId = SQL("SELECT coalesce(max(identifiant)+1, 1) FROM agri_parcelles").as(scalar[Int].single)

        // The agri row holds only address, city code, parcel and section; folder, perimeter, group
        // and area are not stored there.
        SQL(
          """
                  INSERT INTO agri_parcelles (
                      identifiant,
                      adresse,
                      codecommune,
                      parcelle,
                      section
                  ) VALUES (
                      {agriParcelId},
                      {address},
                      {codeCommune},
                      {parcel},
                      {section}
                  )
            """)
          .on("agriParcelId" -> agriParcelId, "address" -> perimeterParcelInput.address, "codeCommune" -> perimeterParcelInput.cityCode,
            "parcel" -> perimeterParcelInput.parcel, "section" -> perimeterParcelInput.section)
          .executeUpdate()
      }

      // Returns the inserted parcel row count.
      SQL(
        """
              INSERT INTO aep_captages_dossiers_parcelles (
                  iddossier,
                  idperimetre,
                  idparcelle,
                  parcelle,
                  section,
                  surface,
                  indemniteproprietaire,
                  indemniteexploitant,
                  datemaj,
                  loginmaj,
                  adresse,
                  subdivision,
                  classeterre,
                  idgroupe,
                  codecommune
              ) VALUES (
                  {folderId},
                  {perimeterId},
                  {newId},
                  {parcel},
                  {section},
                  {area},
                  {ownerIndemnity},
                  {operatorIndemnity},
                  {updateDate},
                  {updateLogin},
                  {address},
                  {subdivision},
                  {classOfDirt},
                  {groupId},
                  {cityCode}
              )
        """)
        .on(
          "folderId" -> perimeterParcelInput.folderId,
          "perimeterId" -> perimeterParcelInput.perimeterId,
          "newId" -> newId,
          "parcel" -> perimeterParcelInput.parcel,
          "section" -> perimeterParcelInput.section,
          "area" -> perimeterParcelInput.area,
          "ownerIndemnity" -> perimeterParcelInput.ownerIndemnity,
          "operatorIndemnity" -> perimeterParcelInput.operatorIndemnity,
          "updateDate" -> DateTime.now().toDate,
          "updateLogin" -> user,
          "address" -> perimeterParcelInput.address,
          "subdivision" -> perimeterParcelInput.subdivision,
          "classOfDirt" -> perimeterParcelInput.classOfDirt,
          "groupId" -> groupId,
          "cityCode" -> perimeterParcelInput.cityCode
        )
        .executeUpdate()
    }
  }

  /**
   * The deed row is written first with the caller's groupId. The parcel row is written last with
   * the resolved group, which may be a newly created or looked-up one. Returns the parcel insert
   * count.
   */
  override def createParcel(perimeterParcelInput: PerimeterParcelInput, user: Option[String]): Int = {
    // createParcel and the methods it calls each borrow their own connection, so this block holds
    // one while the group and owner steps take others.
    database.withConnection { implicit c =>
      // idparcelle is one sequence across all folders and perimeters, unlike idperimetre, which
      // restarts per folder.
      val newId = SQL("SELECT coalesce(max(idparcelle)+1, 1) FROM aep_captages_dossiers_parcelles").as(scalar[Int].single)

      // The deed row is keyed by the same new idparcelle the parcel row gets later, which is what
      // the left join on acda in the parcel queries matches; until that later insert the deed
      // exists without its parcel.
      SQL(
        """
             INSERT INTO aep_captages_dossiers_actes (
                iddossier,
                idperimetre,
                idparcelle,
                idhypotheque,
                idgroupe
             ) VALUES (
                 {folderId},
                 {perimeterId},
                 {newId},
                 {hypothecary},
                 {groupId}
             )
           """)
        .on(
          "folderId" -> perimeterParcelInput.folderId,
          "perimeterId" -> perimeterParcelInput.perimeterId,
          "newId" -> newId,
          "hypothecary" -> perimeterParcelInput.hypothecary,
          "groupId" -> perimeterParcelInput.groupId
        ).executeUpdate()

      // Group resolution needs both communal account and city code. Otherwise the caller's
      // groupId, possibly None, is used as is.
      if(perimeterParcelInput.communalAccount.isDefined && perimeterParcelInput.cityCode.isDefined) {
        // groups holds every row of the matching groups, the ownerless row included, so its size
        // counts rows, not distinct groups.
        val groups = getOwnerGroups(perimeterParcelInput.communalAccount.get, perimeterParcelInput.cityCode.get)
        // No group exists for this account and city: one is created and any given owners are
        // attached to it.
        if(groups.isEmpty) {
          // createOwnerGroup writes the ownerless first row, which the add methods below rely on:
          // they copy the communal account and city code from the head of the group's rows, and
          // head needs that row to exist.
          val newGroupId = createOwnerGroup(perimeterParcelInput.communalAccount.get, perimeterParcelInput.cityCode.get)

          // privateOwners is an Option of a list; None skips the call, while Some of an empty list
          // calls it and writes nothing.
          if(perimeterParcelInput.privateOwners.isDefined) {
            addPrivateOwnersToGroup(newGroupId, perimeterParcelInput.privateOwners.get)
          }

          if(perimeterParcelInput.companyOwners.isDefined) {
            addCompanyOwnersToGroup(newGroupId, perimeterParcelInput.companyOwners.get)
          }

          // The parcel is linked to the group just created; createParcelGroup's result, the parcel
          // insert count, is this method's result in every branch.
          createParcelGroup(newId, Some(newGroupId), perimeterParcelInput, user)
        }
        else {
          // An explicit groupId wins over the looked-up groups, and the given owners are not
          // attached.
          if(perimeterParcelInput.groupId.isDefined) {
            // The explicit id is passed on as given, whichever group it names.
            createParcelGroup(newId, perimeterParcelInput.groupId, perimeterParcelInput, user)
          }
          else {
            // groups is non-empty here, so head is defined. With several groups, the first
            // returned is used.
            val groupId = groups.head.groupId
            // Given owners are attached to that first group only; any other group for the same
            // account and city is left as it is.
            if(perimeterParcelInput.privateOwners.isDefined) {
              addPrivateOwnersToGroup(groupId, perimeterParcelInput.privateOwners.get)
            }

            if(perimeterParcelInput.companyOwners.isDefined) {
              addCompanyOwnersToGroup(groupId, perimeterParcelInput.companyOwners.get)
            }

            createParcelGroup(newId, Some(groupId), perimeterParcelInput, user)
          }
        }
      }
      else {
        // Without both keys no group is looked up or created, and owners in the input are not
        // attached anywhere.
        createParcelGroup(newId, perimeterParcelInput.groupId, perimeterParcelInput, user)
      }
    }
  }

  /**
   * Rewrites every column of the parcel row, idgroupe included. Returns 0 when the key matches
   * nothing.
   */
  def updateParcelGroup(groupId: Option[Int], perimeterParcel: PerimeterParcelUpdate, user: Option[String]): Int = {
    database.withConnection { implicit c =>
      // updateLogin binds the Option user, so None writes null to loginmaj; a None groupId
      // likewise clears idgroupe.
      SQL(
        """
              UPDATE aep_captages_dossiers_parcelles SET
                  parcelle = {parcel},
                  section = {section},
                  surface = {area},
                  indemniteproprietaire = {ownerIndemnity},
                  indemniteexploitant = {operatorIndemnity},
                  datemaj = {updateDate},
                  loginmaj = {updateLogin},
                  adresse = {address},
                  subdivision = {subdivision},
                  classeterre = {classOfDirt},
                  idgroupe = {groupId},
                  codecommune = {cityCode}
              WHERE
                  iddossier = {folderId} AND
                  idperimetre = {perimeterId} AND
                  idparcelle = {parcelId}
        """)
        .on(
          "folderId" -> perimeterParcel.folderId,
          "perimeterId" -> perimeterParcel.perimeterId,
          "parcelId" -> perimeterParcel.parcelId,
          "parcel" -> perimeterParcel.parcel,
          "section" -> perimeterParcel.section,
          "area" -> perimeterParcel.area,
          "ownerIndemnity" -> perimeterParcel.ownerIndemnity,
          "operatorIndemnity" -> perimeterParcel.operatorIndemnity,
          "updateDate" -> DateTime.now().toDate,
          "updateLogin" -> user,
          "address" -> perimeterParcel.address,
          "subdivision" -> perimeterParcel.subdivision,
          "classOfDirt" -> perimeterParcel.classOfDirt,
          "groupId" -> groupId,
          "cityCode" -> perimeterParcel.cityCode
        )
        .executeUpdate()
    }
  }

  /**
   * Same group resolution as createParcel. The deed row keeps the caller's groupId and
   * hypothecary, and agri_parcelles is not touched.
   */
  override def updateParcel(perimeterParcel: PerimeterParcelUpdate, user: Option[String]): Int = {
    database.withConnection { implicit c =>
      // The deed row is matched by the full parcel key; when the parcel has no deed row, nothing
      // changes here and no deed is created.
      SQL(
        """
             UPDATE aep_captages_dossiers_actes SET
                idgroupe = {groupId},
                idhypotheque = {hypothecary}
             WHERE iddossier = {folderId}
             and idperimetre = {perimeterId}
             and idparcelle = {parcelId}
           """)
        .on(
          "folderId" -> perimeterParcel.folderId,
          "perimeterId" -> perimeterParcel.perimeterId,
          "parcelId" -> perimeterParcel.parcelId,
          "hypothecary" -> perimeterParcel.hypothecary,
          "groupId" -> perimeterParcel.groupId
        ).executeUpdate()

      // With either key missing, the parcel takes the caller's groupId as it is, and a None there
      // clears idgroupe.
      if(perimeterParcel.communalAccount.isDefined && perimeterParcel.cityCode.isDefined) {
        // The group is looked up again on each update, so a parcel whose communal account changed
        // moves to the group of that account and city, unless the caller names a group.
        val groups = getOwnerGroups(perimeterParcel.communalAccount.get, perimeterParcel.cityCode.get)
        if(groups.isEmpty) {
          // A new group is created when the account and city have none, even if the parcel already
          // pointed at another group.
          val newGroupId = createOwnerGroup(perimeterParcel.communalAccount.get, perimeterParcel.cityCode.get)

          if(perimeterParcel.privateOwners.isDefined) {
            addPrivateOwnersToGroup(newGroupId, perimeterParcel.privateOwners.get)
          }

          if(perimeterParcel.companyOwners.isDefined) {
            addCompanyOwnersToGroup(newGroupId, perimeterParcel.companyOwners.get)
          }

          // The parcel row then names the new group, replacing any earlier idgroupe.
          updateParcelGroup(Some(newGroupId), perimeterParcel, user)
        }
        else {
          if(perimeterParcel.groupId.isDefined) {
            updateParcelGroup(perimeterParcel.groupId, perimeterParcel, user)
          }
          else {
            // groups is non-empty in this branch, so head exists, and the first row returned
            // decides the group.
            val groupId = groups.head.groupId
            if(perimeterParcel.privateOwners.isDefined) {
              addPrivateOwnersToGroup(groupId, perimeterParcel.privateOwners.get)
            }

            if(perimeterParcel.companyOwners.isDefined) {
              addCompanyOwnersToGroup(groupId, perimeterParcel.companyOwners.get)
            }

            updateParcelGroup(Some(groupId), perimeterParcel, user)
          }
        }
      }
      else {
        // Owners in the input are not attached in this branch.
        updateParcelGroup(perimeterParcel.groupId, perimeterParcel, user)
      }
    }
  }

  /**
   * The deed row goes before the parcel row. The result is the parcel row count, and the owner
   * group is kept.
   */
  override def deleteParcel(folderId: Int, perimeterId: Int, parcelId: Int): Int = {
    database.withConnection { implicit c =>
      // Only the deed of this one parcel goes; the mortgage it referred to stays in
      // aep_captages_dossiers_hyp.
      SQL(
        """
              DELETE FROM aep_captages_dossiers_actes WHERE
              iddossier = {folderId} AND
              idperimetre = {perimeterId} AND
              idparcelle = {parcelId}
        """)
        .on("folderId" -> folderId,
          "perimeterId" -> perimeterId,
          "parcelId" -> parcelId
        )
        .executeUpdate()

      // The parcel goes last; when no row matches, 0 is returned even if a deed row was removed
      // above.
      SQL(
        """
              DELETE FROM aep_captages_dossiers_parcelles WHERE
              iddossier = {folderId} AND
              idperimetre = {perimeterId} AND
              idparcelle = {parcelId}
        """)
        .on("folderId" -> folderId,
          "perimeterId" -> perimeterId,
          "parcelId" -> parcelId)
        .executeUpdate()
    }
  }

  /**
   * Searches agri_parcelles, not the folder parcels, by any mix of city, section and parcel
   * number; with no key set the WHERE clause is dropped and every row comes back.
   */
  override def searchParcels(searchParcelsInput: SearchParcelsInput): Seq[Parcel] = {
    database.withConnection { implicit c =>
      // Each filter appears only when its input is set. City is an exact match, while section and
      // parcel are substring matches; parcelle is cast to varchar so LIKE applies. Section A
      // matches AB and ZA.
      val cityFilter = searchParcelsInput.cityCode.map(_ => "ap.codecommune = {cityCode}").getOrElse("")
      // The section value is wrapped in % on both sides when bound below, so section A is sent as
      // %A%.
      val sectionFilter = searchParcelsInput.section.map(_ => "ap.section like {section}").getOrElse("")
      // Parcel number 12 is bound as %12%, so 112 and 120 also match; createParcelGroup filters
      // those out again by exact comparison.
      val parcelFilter = searchParcelsInput.parcel.map(_ => "cast(ap.parcelle as varchar) like {parcel}").getOrElse("")

      // With city and parcel set and section None, the clause becomes ap.codecommune = {cityCode}
      // and cast(ap.parcelle as varchar) like {parcel}; with all three None it is empty.
      val filters =
        List(cityFilter, sectionFilter, parcelFilter)
          .filter(s => s.nonEmpty)
          .mkString(" and ")

      // the filter values are bound as parameters, only for the filters in use
      val params: Seq[NamedParameter] = Seq(
        searchParcelsInput.cityCode.map(cc => ("cityCode" -> cc): NamedParameter),
        searchParcelsInput.section.map(s => ("section" -> s"%$s%"): NamedParameter),
        searchParcelsInput.parcel.map(p => ("parcel" -> s"%$p%"): NamedParameter)
      ).flatten

      // Only placeholders are spliced into the SQL text and the values arrive through on; each
      // placeholder present has its parameter in params because both are built from the same three
      // Options.
      SQL(
        s"""
                SELECT *
                FROM agri_parcelles ap
                ${if (filters.nonEmpty) s"WHERE $filters" else ""};
        """)
        .on(params: _*)
        .as(Parcel.parser.*)
    }
  }

  /**
   * One result per group row, so a group with three owners appears three times.
   */
  override def getOwnersGroups(folderId: Int, perimeterId: Int): Seq[OwnerGroup] = {
    database.withConnection { implicit c =>
      // Groups are found through the perimeter's parcels, so a perimeter whose parcels have no
      // idgroupe gives an empty list; the ownerless first row of each group is included.
      SQL(
        """
                SELECT *
                FROM aep_captages_dossiers_proprio_group acdpg
                WHERE acdpg.idgroupe in (
                    select idgroupe
                    from aep_captages_dossiers_parcelles acdp
                    where acdp.iddossier = {folderId} and acdp.idperimetre = {perimeterId}
                )
        """)
        .on("folderId" -> folderId, "perimeterId" -> perimeterId)
        .as(OwnerGroup.parser.*)
    }
  }

  /**
   * Exact match on account and city. The result holds every row of each matching group, the
   * ownerless row included.
   */
  override def getOwnerGroups(communalAccount: String, cityCode: String): Seq[OwnerGroup] = {
    database.withConnection { implicit c =>
      // createParcel and updateParcel read an empty result as no group for this account and city
      // yet, and then create one.
      SQL(
        """
                select idgroupe, comptecommunal, codecommune, idproprietaire, typeproprietaire
                from aep_captages_dossiers_proprio_group
                where comptecommunal = {communalAccount} and codecommune = {cityCode};
        """)
        .on("communalAccount" -> communalAccount, "cityCode" -> cityCode)
        .as(OwnerGroup.parser.*)
    }
  }

  /**
   * group is a substring match on comptecommunal. An owner in several matching groups appears once
   * per group.
   */
  override def getPrivateGroupsOwners(group: String, cityCode: String): Seq[PrivateOwnerGroup] = {
    database.withConnection { implicit c =>
      // The inner join keeps only owners linked to some group. group 12 matches comptecommunal
      // values 123 and 412 within the city, so an owner may appear under several accounts.
      SQL(
        """
                select acdpp.*, acdpg2.comptecommunal
                from aep_captages_dossiers_proprio_prives acdpp
                inner join aep_captages_dossiers_proprio_group acdpg2 on acdpp.idproprietaire = acdpg2.idproprietaire
                where acdpg2.typeproprietaire = 1 and acdpg2.comptecommunal like {group} and acdpg2.codecommune = {cityCode};
        """)
        .on("group" -> s"%$group%", "cityCode" -> cityCode)
        .as(PrivateOwnerGroup.parser.*)
    }
  }

  /**
   * The inner join on intervenants drops company owners without one, unlike the LEFT JOIN in
   * getPerimetersFolderCompanyOwners.
   */
  override def getCompanyGroupsOwners(group: String, cityCode: String): Seq[CompanyOwnerGroup] = {
    database.withConnection { implicit c =>
      // Each row carries the comptecommunal of the group row it came through, so the same company
      // can appear once per matching group.
      SQL(
        """
                select acdpe.*, i.siret, acdpg2.comptecommunal
                from aep_captages_dossiers_proprio_ent acdpe
                inner join aep_captages_dossiers_proprio_group acdpg2 on acdpe.idproprietaire = acdpg2.idproprietaire
                inner join intervenants i ON i.codeintervenant = acdpe.codeintervenant
                where acdpg2.typeproprietaire = 0 and acdpg2.comptecommunal like {group} and acdpg2.codecommune = {cityCode};
        """)
        .on("group" -> s"%$group%", "cityCode" -> cityCode)
        .as(CompanyOwnerGroup.parser.*)
    }
  }

  /**
   * nbproprietaires counts deed rows that refer to the mortgage. publicationNumber is a substring
   * match; city is exact.
   */
  override def searchMortgages(publicationNumber: String, cityCode: String): Seq[Mortgage] = {
    // Example: 12 matches publication numbers 12, 312 and 1205 in the given city. A mortgage
    // without deeds reports nbproprietaires 0.
    database.withConnection { implicit c =>
      SQL(
        """
                select acdh.*,
                (SELECT COUNT(*) FROM aep_captages_dossiers_actes acdp WHERE acdp.idhypotheque = acdh.idhypotheque) nbproprietaires
                from aep_captages_dossiers_hyp acdh
                where numeropublication like {publicationNumber} and codecommune = {cityCode};
        """)
        .on("publicationNumber" -> s"%$publicationNumber%", "cityCode" -> cityCode)
        .as(Mortgage.parser.*)
    }
  }

  /**
   * Lists every mortgage in every city with the same deed count as searchMortgages, naming the
   * columns one by one rather than selecting acdh.*; no filter or order is applied.
   */
  override def getMortgages: Seq[Mortgage] = {
    database.withConnection { implicit c =>
      SQL(
        """
             SELECT
                acdh.idhypotheque,
                acdh.idordre,
                acdh.dateacte,
                acdh.commentaire,
                acdh.datepublication,
                acdh.volume,
                acdh.numeropublication,
                acdh.idhypothequesuivante,
                acdh.idreprise,
                acdh.codecommune,
                (SELECT COUNT(*) FROM aep_captages_dossiers_actes acdp WHERE acdp.idhypotheque = acdh.idhypotheque) nbproprietaires
            FROM aep_captages_dossiers_hyp acdh
        """)
        .as(Mortgage.parser.*)
    }
  }

  /**
   * Returns all deed rows that refer to the mortgage, one per parcel key and possibly from several
   * folders; an unknown id gives an empty list.
   */
  override def getDeed(mortgageId: Int): Seq[Deed] = {
    database.withConnection { implicit c =>
      SQL(
        """
                select *
                from aep_captages_dossiers_actes
                where idhypotheque = {mortgageId}
        """)
        .on("mortgageId" -> mortgageId)
        .as(Deed.parser.*)
    }
  }

  /**
   * Returns the new idhypotheque, whereas createPerimetersFolder returns a row count. Missing
   * dates are bound as null.
   */
  override def createMortgage(mortgageInput: MortgageInput): Int = {
    database.withConnection { implicit c =>
      // Mortgage ids follow max plus one over the whole table, 1 when it is empty.
      val newId = SQL("SELECT coalesce(max(idhypotheque)+1, 1) FROM aep_captages_dossiers_hyp").as(scalar[Int].single)

      SQL(
        """
              INSERT INTO aep_captages_dossiers_hyp (
                idhypotheque,
                idordre,
                dateacte,
                commentaire,
                datepublication,
                volume,
                numeropublication,
                idhypothequesuivante,
                idreprise,
                codecommune
              ) VALUES (
                {newId},
                {orderId},
                {deedDate},
                {comment},
                {publicationDate},
                {amount},
                {publicationNumber},
                {nextMortgageId},
                {reworkId},
                {cityCode}
              )
        """)
        .on(
          "newId" -> newId,
          "orderId" -> mortgageInput.orderId,
          "deedDate" -> mortgageInput.deedDate.map(_.toDate),
          "comment" -> mortgageInput.comment,
          "publicationDate" -> mortgageInput.publicationDate.map(_.toDate),
          "amount" -> mortgageInput.amount,
          "publicationNumber" -> mortgageInput.publicationNumber,
          "nextMortgageId" -> mortgageInput.nextMortgageId,
          "reworkId" -> mortgageInput.reworkId,
          "cityCode" -> mortgageInput.cityCode
        )
        .executeUpdate()
      // The id is returned whatever executeUpdate reported; a failing insert throws instead of
      // reaching this line.
      newId
    }
  }

  /**
   * Returns 0 when no mortgage has this id.
   */
  override def updateMortgage(mortgage: Mortgage): Int = {
    database.withConnection { implicit c =>
      // All nine data columns are overwritten, codecommune included; idhypotheque only selects the
      // row, so a caller must pass every field with its current value.
      SQL(
        """
              UPDATE aep_captages_dossiers_hyp SET
                idordre = {orderId},
                dateacte = {deedDate},
                commentaire = {comment},
                datepublication = {publicationDate},
                volume = {amount},
                numeropublication = {publicationNumber},
                idhypothequesuivante = {nextMortgageId},
                idreprise = {reworkId},
                codecommune = {cityCode}
              WHERE idhypotheque = {mortgageId}
        """)
        .on(
          "orderId" -> mortgage.orderId,
          "deedDate" -> mortgage.deedDate.map(_.toDate),
          "comment" -> mortgage.comment,
          "publicationDate" -> mortgage.publicationDate.map(_.toDate),
          "amount" -> mortgage.amount,
          "publicationNumber" -> mortgage.publicationNumber,
          "nextMortgageId" -> mortgage.nextMortgageId,
          "mortgageId" -> mortgage.mortgageId,
          "reworkId" -> mortgage.reworkId,
          "cityCode" -> mortgage.cityCode
        )
        .executeUpdate()
    }
  }

  /**
   * Deeds of the mortgage go first, then the mortgage. Parcel rows stay and afterwards show a null
   * idhypotheque in the parcel queries. The result is the mortgage row count.
   */
  override def deleteDeed(mortgageId: Int): Int = {
    database.withConnection { implicit c =>
      // Every deed naming the mortgage goes, in all folders and perimeters.
      SQL("DELETE FROM aep_captages_dossiers_actes WHERE idhypotheque = {mortgageId}").on("mortgageId" -> mortgageId).executeUpdate()
      SQL("DELETE FROM aep_captages_dossiers_hyp WHERE idhypotheque = {mortgageId}").on("mortgageId" -> mortgageId).executeUpdate()
    }
  }

  /**
   * Owners are reached through the idgroupe stored on the mortgage's deed rows.
   */
  override def getDeedPrivateOwners(mortgageId: Int): Seq[PrivateOwner] = {
    // The alias acdpe names the private owner table here. Deeds hold the groupId the caller gave
    // createParcel or updateParcel, which may differ from the parcel's resolved group, and the
    // owners follow the deed's value.
    database.withConnection { implicit c =>
      SQL(
        """
            select acdpe.idproprietaire, acdpe.codecontact, acdpe.nom, acdpe.prenoms, acdpe.commentaire, acdpe.datenaissance, acdpe.lieunaissance, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete
            from aep_captages_dossiers_proprio_prives acdpe
            where acdpe.idproprietaire in (
                SELECT acdpg.idproprietaire
                FROM aep_captages_dossiers_proprio_group acdpg
                WHERE acdpg.typeproprietaire = 1 and acdpg.idgroupe in (
                    select idgroupe
                    from aep_captages_dossiers_actes acda
                    where acda.idhypotheque = {mortgageId}
                )
            )
        """)
        .on("mortgageId" -> mortgageId)
        .as(PrivateOwner.parser.*)
    }
  }

  /**
   * Company counterpart of getDeedPrivateOwners: typeproprietaire 0, with siret from a left join
   * so companies without an intervenant still appear with siret null.
   */
  override def getDeedCompanyOwners(mortgageId: Int): Seq[CompanyOwner] = {
    database.withConnection { implicit c =>
      SQL(
        """
            select acdpe.idproprietaire, acdpe.codeintervenant, acdpe.nom, acdpe.commentaire, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete, i.siret
            from aep_captages_dossiers_proprio_ent acdpe
                LEFT JOIN intervenants i ON i.codeintervenant = acdpe.codeintervenant
            where acdpe.idproprietaire in (
                SELECT acdpg.idproprietaire
                FROM aep_captages_dossiers_proprio_group acdpg
                WHERE acdpg.typeproprietaire = 0 and acdpg.idgroupe in (
                    select idgroupe
                    from aep_captages_dossiers_actes acda
                    where acda.idhypotheque = {mortgageId}
                )
            )
        """)
        .on("mortgageId" -> mortgageId)
        .as(CompanyOwner.parser.*)
    }
  }

  /**
   * The name is compared to upper(nom || prenoms) with no separator, so the caller must pass the
   * uppercased concatenation: NOM and PRENOM give NOMPRENOM. concat treats a null part as empty.
   * singleOpt fails if two owners match.
   */
  override def getPrivateOwner(name: String, birthdate: DateTime): Option[PrivateOwner] = {
    database.withConnection { implicit c =>
      // birthdate is bound through toDate as a full instant, so a value carrying a time other than
      // midnight matches only a stored value with that same time.
      SQL(
        """select acdpe.idproprietaire, acdpe.codecontact, acdpe.nom, acdpe.prenoms, acdpe.commentaire, acdpe.datenaissance, acdpe.lieunaissance, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete
             from aep_captages_dossiers_proprio_prives acdpe
             where upper(concat(acdpe.nom, acdpe.prenoms)) = {name} and acdpe.datenaissance = {birthdate}""")
        .on("name" -> name, "birthdate" -> birthdate.toDate)
        .as(PrivateOwner.parser.singleOpt)
    }
  }

  /**
   * name must already be uppercase. singleOpt fails when two companies share it.
   */
  override def getCompanyOwner(name: String): Option[CompanyOwner] = {
    database.withConnection { implicit c =>
      // upper is applied only to the stored name; siret comes from the left join and is null when
      // no intervenant matches.
      SQL(
      """select acdpe.idproprietaire, acdpe.codeintervenant, acdpe.nom, acdpe.commentaire, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete, i.siret
               from aep_captages_dossiers_proprio_ent acdpe
                   LEFT JOIN intervenants i ON i.codeintervenant = acdpe.codeintervenant
               where upper(acdpe.nom) = {name}""")
        .on("name" -> name)
        .as(CompanyOwner.parser.singleOpt)
    }
  }

  /**
   * Creates the group's first row with no owner. Owners are added later as extra rows with the
   * same idgroupe. coalesce always yields one row, so get cannot fail. Returns the new idgroupe,
   * e.g. 42 after 41.
   */
  override def createOwnerGroup(communalAccount: String, cityCode: String): Int = {
    database.withConnection { implicit c =>
      val newId = SQL("SELECT coalesce(max(idgroupe)+1, 1) FROM aep_captages_dossiers_proprio_group")
        .as(scalar[Int].singleOpt).get

      // comptecommunal and codecommune are stored on this row and copied to every later row of the
      // group, which is how getOwnerGroups finds the group by account and city.
      SQL(
        """INSERT INTO aep_captages_dossiers_proprio_group (
           idgroupe,
           comptecommunal,
           codecommune
        ) VALUES (
              {newId},
              {communalAccount},
              {cityCode}
        )""")
        .on("newId" -> newId, "communalAccount" -> communalAccount, "cityCode" -> cityCode)
        .executeUpdate()

      newId
    }
  }

  /**
   * Owners are matched by contact code. A known owner's row is updated, whatever the input's id;
   * an unknown one is inserted. Either way the owner gets a
   * group row of type 1 unless one exists already. Returns the number of inputs, not rows written.
   */
  override def addPrivateOwnersToGroup(groupId: Int, privateOwners: Seq[PrivateOwnerInput]): Int = {
    database.withConnection { implicit c =>
      // Lookups and writes for every owner share this one connection, and each owner is fully
      // handled before the next one starts.
      privateOwners
        .foreach(privateOwnerInput => {
          val findedOwner =
            // A null contact code matches no row and leads to an insert. Two rows sharing a code
            // make singleOpt fail.
            SQL("select * from aep_captages_dossiers_proprio_prives where codecontact = {contactCode}")
              .on("contactCode" -> privateOwnerInput.contactCode)
              .as(PrivateOwner.parser.singleOpt)

          // The update path keeps the existing idproprietaire and overwrites all other columns,
          // codecontact included with the value it was found by.
          if (findedOwner.isDefined) {
            SQL(
              """
                      UPDATE aep_captages_dossiers_proprio_prives SET
                        codecontact = {contactCode},
                        nom = {name},
                        prenoms = {firstname},
                        commentaire = {comment},
                        datenaissance = {dateOfBirth},
                        lieunaissance = {placeOfBirth},
                        adresse = {address},
                        complementadresse = {additionalAddress},
                        codepostal = {postalCode},
                        codecommune = {cityCode},
                        nomcommuneusuel = {usualCityName},
                        typepropriete = {propertyType}
                      WHERE idproprietaire = {id}
                """)
              .on(
                "contactCode" -> privateOwnerInput.contactCode,
                "name" -> privateOwnerInput.name,
                "firstname" -> privateOwnerInput.firstname,
                "comment" -> privateOwnerInput.comment,
                "dateOfBirth" -> privateOwnerInput.dateOfBirth.map(_.toDate),
                "placeOfBirth" -> privateOwnerInput.placeOfBirth,
                "address" -> privateOwnerInput.address,
                "additionalAddress" -> privateOwnerInput.additionalAddress,
                "postalCode" -> privateOwnerInput.postalCode,
                "cityCode" -> privateOwnerInput.cityCode,
                "usualCityName" -> privateOwnerInput.usualCityName,
                "propertyType" -> privateOwnerInput.propertyType,
                "id" -> findedOwner.get.id
              )
              .executeUpdate()

            // Reread for every owner, so links made earlier in this loop are seen and not added
            // twice.
            val ownerGroups = SQL("SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = {groupId}")
              .on("groupId" -> groupId)
              .as(OwnerGroup.parser.*)

            // ownerType is compared as a string. head needs at least one row for groupId, and the
            // new link copies the communal account and city code from that row.
            if(!ownerGroups.exists(og => og.ownerId == findedOwner.get.id && og.ownerType == "1")) {
              val ownerGroup = ownerGroups.head
              // groupId comes from the read row, which equals the argument; communal account and
              // city code are copied from it so the new row is found by getOwnerGroups along with
              // the rest of the group.
              SQL(
                """
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               {groupId},
                               {communalAccount},
                               {cityCode},
                               {ownerId},
                               1
                         );
                    """)
                .on("groupId" -> ownerGroup.groupId,
                    "communalAccount" -> ownerGroup.communalAccount,
                    "cityCode" -> ownerGroup.cityCode,
                    "ownerId" -> findedOwner.get.id)
                .executeUpdate()
            }
          }
          else {
            // Owner ids follow the max-plus-one rule per table. Private and company owners number
            // independently from 1, so in the group table only typeproprietaire tells them apart.
            val newId = SQL("SELECT coalesce(max(idproprietaire)+1, 1) FROM aep_captages_dossiers_proprio_prives")
              .as(scalar[Int].singleOpt).get

            // The new owner is inserted under newId, and the group link below uses that same id.
            SQL(
              """
                    INSERT INTO aep_captages_dossiers_proprio_prives (
                        idproprietaire,
                        codecontact,
                        nom,
                        prenoms,
                        commentaire,
                        datenaissance,
                        lieunaissance,
                        adresse,
                        complementadresse,
                        codepostal,
                        codecommune,
                        nomcommuneusuel,
                        typepropriete
                    ) VALUES (
                        {newId},
                        {contactCode},
                        {name},
                        {firstname},
                        {comment},
                        {dateOfBirth},
                        {placeOfBirth},
                        {address},
                        {additionalAddress},
                        {postalCode},
                        {cityCode},
                        {usualCityName},
                        {propertyType}
                    )
                """)
              .on(
                "newId" -> newId,
                "contactCode" -> privateOwnerInput.contactCode,
                "name" -> privateOwnerInput.name,
                "firstname" -> privateOwnerInput.firstname,
                "comment" -> privateOwnerInput.comment,
                "dateOfBirth" -> privateOwnerInput.dateOfBirth.map(_.toDate),
                "placeOfBirth" -> privateOwnerInput.placeOfBirth,
                "address" -> privateOwnerInput.address,
                "additionalAddress" -> privateOwnerInput.additionalAddress,
                "postalCode" -> privateOwnerInput.postalCode,
                "cityCode" -> privateOwnerInput.cityCode,
                "usualCityName" -> privateOwnerInput.usualCityName,
                "propertyType" -> privateOwnerInput.propertyType
              )
              .executeUpdate()

            // Reread after the insert for the same reason as in the update path.
            val ownerGroups = SQL("SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = {groupId}")
              .on("groupId" -> groupId)
              .as(OwnerGroup.parser.*)

            // A freshly numbered owner can already be linked only if a group row still names that
            // id: deletePrivateOwners keeps group rows, so after the holder of the highest id, say
            // 5, is deleted, the next new owner gets 5 again and inherits those links.
            if(!ownerGroups.exists(og => og.ownerId == newId && og.ownerType == "1")) {
              val ownerGroup = ownerGroups.head
              SQL(
                """
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               {groupId},
                               {communalAccount},
                               {cityCode},
                               {ownerId},
                               1
                         );
                    """)
                .on("groupId" -> ownerGroup.groupId,
                  "communalAccount" -> ownerGroup.communalAccount,
                  "cityCode" -> ownerGroup.cityCode,
                  "ownerId" -> newId)
                .executeUpdate()
            }
          }
          })
      privateOwners.length
    }
  }

  /**
   * Unlike private owners, company owners are matched by input id. With an id the row is updated;
   * without one a new owner is inserted. Either way the owner is linked to the group as type 0
   * unless already linked. Returns the number of inputs.
   */
  override def addCompanyOwnersToGroup(groupId: Int, companyOwners: Seq[CompanyOwnerInput]): Int = {
    database.withConnection { implicit c =>
      companyOwners
        .foreach(companyOwnerInput => {
          // An id with no matching owner row makes the update change nothing, yet a type 0 group
          // row for that id is still added below.
          if(companyOwnerInput.id.isDefined) {
              SQL(
                """
                      UPDATE aep_captages_dossiers_proprio_ent SET
                        codeintervenant = {contributorCode},
                        nom = {name},
                        commentaire = {comment},
                        adresse = {address},
                        complementadresse = {additionalAddress},
                        codepostal = {postalCode},
                        codecommune = {cityCode},
                        nomcommuneusuel = {usualCityName},
                        typepropriete = {propertyType}
                      WHERE idproprietaire = {id}
                """)
                .on(
                  "contributorCode" -> companyOwnerInput.contributorCode,
                  "name" -> companyOwnerInput.name,
                  "comment" -> companyOwnerInput.comment,
                  "address" -> companyOwnerInput.address,
                  "additionalAddress" -> companyOwnerInput.additionalAddress,
                  "postalCode" -> companyOwnerInput.postalCode,
                  "cityCode" -> companyOwnerInput.cityCode,
                  "usualCityName" -> companyOwnerInput.usualCityName,
                  "propertyType" -> companyOwnerInput.propertyType,
                  "id" -> companyOwnerInput.id.get
                )
                .executeUpdate()

            // Reread for every owner, as in addPrivateOwnersToGroup, so links made earlier in this
            // loop are seen.
            val ownerGroups = SQL("SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = {groupId}")
              .on("groupId" -> groupId)
              .as(OwnerGroup.parser.*)

            // ownerType is compared to the string 0, matching the literal written into the insert
            // below.
            if(!ownerGroups.exists(og => og.ownerId == companyOwnerInput.id.get && og.ownerType == "0")) {
              val ownerGroup = ownerGroups.head
              SQL(
                """
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               {groupId},
                               {communalAccount},
                               {cityCode},
                               {ownerId},
                               0
                         );
                    """)
                .on("groupId" -> ownerGroup.groupId,
                  "communalAccount" -> ownerGroup.communalAccount,
                  "cityCode" -> ownerGroup.cityCode,
                  "ownerId" -> companyOwnerInput.id.get)
                .executeUpdate()
            }
          }
          else {
            val newId = SQL("SELECT coalesce(max(idproprietaire)+1, 1) FROM aep_captages_dossiers_proprio_ent")
              .as(scalar[Int].singleOpt).get

            SQL(
              """
                    INSERT INTO aep_captages_dossiers_proprio_ent (
                        idproprietaire,
                        codeintervenant,
                        nom,
                        commentaire,
                        adresse,
                        complementadresse,
                        codepostal,
                        codecommune,
                        nomcommuneusuel,
                        typepropriete
                    ) VALUES (
                        {newId},
                        {contributorCode},
                        {name},
                        {comment},
                        {address},
                        {additionalAddress},
                        {postalCode},
                        {cityCode},
                        {usualCityName},
                        {propertyType}
                    )
                """)
              .on(
                "newId" -> newId,
                "contributorCode" -> companyOwnerInput.contributorCode,
                "name" -> companyOwnerInput.name,
                "comment" -> companyOwnerInput.comment,
                "address" -> companyOwnerInput.address,
                "additionalAddress" -> companyOwnerInput.additionalAddress,
                "postalCode" -> companyOwnerInput.postalCode,
                "cityCode" -> companyOwnerInput.cityCode,
                "usualCityName" -> companyOwnerInput.usualCityName,
                "propertyType" -> companyOwnerInput.propertyType
              )
              .executeUpdate()

            val ownerGroups = SQL("SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = {groupId}")
              .on("groupId" -> groupId)
              .as(OwnerGroup.parser.*)

            // As on the private side, a reused company id can find group rows left by
            // deleteCompanyOwners and then skip the insert.
            if(!ownerGroups.exists(og => og.ownerId == newId && og.ownerType == "0")) {
              val ownerGroup = ownerGroups.head
              SQL(
                """
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               {groupId},
                               {communalAccount},
                               {cityCode},
                               {ownerId},
                               0
                         );
                    """)
                .on("groupId" -> ownerGroup.groupId,
                  "communalAccount" -> ownerGroup.communalAccount,
                  "cityCode" -> ownerGroup.cityCode,
                  "ownerId" -> newId)
                .executeUpdate()
            }
          }
        })
      companyOwners.length
    }
  }

  /**
   * Returns the number of inputs, whether or not each id matched a row.
   */
  override def updatePrivateOwners(privateOwners: Seq[PrivateOwner]): Int = {
    database.withConnection { implicit c =>
      // Matches by id alone, writes no group rows and inserts nothing, unlike
      // addPrivateOwnersToGroup.
      privateOwners
        .foreach(privateOwner => {
          // A None dateOfBirth writes null; every column is overwritten, so callers pass the full
          // owner.
          SQL(
            """
                UPDATE aep_captages_dossiers_proprio_prives SET
                    codecontact = {contactCode},
                    nom = {name},
                    prenoms = {firstname},
                    commentaire = {comment},
                    datenaissance = {dateOfBirth},
                    lieunaissance = {placeOfBirth},
                    adresse = {address},
                    complementadresse = {additionalAddress},
                    codepostal = {postalCode},
                    codecommune = {cityCode},
                    nomcommuneusuel = {usualCityName},
                    typepropriete = {propertyType}
                WHERE idproprietaire = {id}
            """)
            .on(
              "contactCode" -> privateOwner.contactCode,
              "name" -> privateOwner.name,
              "firstname" -> privateOwner.firstname,
              "comment" -> privateOwner.comment,
              "dateOfBirth" -> privateOwner.dateOfBirth.map(_.toDate),
              "placeOfBirth" -> privateOwner.placeOfBirth,
              "address" -> privateOwner.address,
              "additionalAddress" -> privateOwner.additionalAddress,
              "postalCode" -> privateOwner.postalCode,
              "cityCode" -> privateOwner.cityCode,
              "usualCityName" -> privateOwner.usualCityName,
              "propertyType" -> privateOwner.propertyType,
              "id" -> privateOwner.id
            )
            .executeUpdate()
        })
      privateOwners.length
    }
  }

  /**
   * Company counterpart of updatePrivateOwners: updates each owner by id, leaves group links
   * untouched and returns the input count whether or not any id matched.
   */
  override def updateCompanyOwners(companyOwners: Seq[CompanyOwner]): Int = {
    database.withConnection { implicit c =>
      companyOwners
        .foreach(companyOwner => {
          // siret is not written; it lives in intervenants and is only read through joins.
          SQL(
            """
                UPDATE aep_captages_dossiers_proprio_ent SET
                    codeintervenant = {contributorCode},
                    nom = {name},
                    commentaire = {comment},
                    adresse = {address},
                    complementadresse = {additionalAddress},
                    codepostal = {postalCode},
                    codecommune = {cityCode},
                    nomcommuneusuel = {usualCityName},
                    typepropriete = {propertyType}
                WHERE idproprietaire = {id}
            """)
            .on(
              "contributorCode" -> companyOwner.contributorCode,
              "name" -> companyOwner.name,
              "comment" -> companyOwner.comment,
              "address" -> companyOwner.address,
              "additionalAddress" -> companyOwner.additionalAddress,
              "postalCode" -> companyOwner.postalCode,
              "cityCode" -> companyOwner.cityCode,
              "usualCityName" -> companyOwner.usualCityName,
              "propertyType" -> companyOwner.propertyType,
              "id" -> companyOwner.id
            )
            .executeUpdate()
        })
      companyOwners.length
    }
  }

  /**
   * An empty list returns 0 without a query, since in () is not valid SQL. Group rows naming the
   * deleted owners are kept.
   */
  override def deletePrivateOwners(privateOwnersIds: Seq[Int]): Int = {
    database.withConnection { implicit c =>
      if (privateOwnersIds.nonEmpty) {
        // The ids are spliced into the SQL text rather than bound, so each distinct list produces
        // a different statement text.
        val ids = inList(privateOwnersIds)
        // Returns the deleted row count; ids with no owner add nothing to it. Only the private
        // table is touched, so a company owner with the same number stays.
        SQL(s"""delete from aep_captages_dossiers_proprio_prives where idproprietaire in ($ids)""").executeUpdate()
      } else 0
    }
  }

  /**
   * Same empty-list rule as deletePrivateOwners.
   */
  override def deleteCompanyOwners(companyOwners: Seq[Int]): Int = {
    database.withConnection { implicit c =>
      if (companyOwners.nonEmpty) {
        // Ids are spliced into the text the same way as in deletePrivateOwners.
        val ids = inList(companyOwners)
        // Only the company table is touched, so a private owner with the same number stays, as do
        // group rows naming the deleted ids.
        SQL(s"""delete from aep_captages_dossiers_proprio_ent where idproprietaire in ($ids)""").executeUpdate()
      } else 0
    }
  }

  /**
   * Latest by dateevenement; when two events tie, either may come back.
   */
  override def getPerimeterFolderLastEvent(folderId: Int): Option[PerimeterFolderEvent] = {
    database.withConnection { implicit c =>
      // None when the folder has no events.
      SQL(
        """
            select * from aep_captages_dossiers_evenements
            where iddossier = {folderId}
            order by dateevenement desc limit 1
        """)
      .on("folderId" -> folderId)
      .as(PerimeterFolderEvent.parser.singleOpt)
    }
  }

  /**
   * Returns the inserted row count.
   */
  override def createPerimeterFolderEvent(perimeterFolderEventInput: PerimeterFolderEventInput): Int = {
    database.withConnection { implicit c =>
      // Event numbers are global across folders, not per folder: one folder's event may get 10
      // right after another folder's 9.
      val newId = SQL("select coalesce(max(numero)+1, 1) from aep_captages_dossiers_evenements").as(scalar[Int].single)

      // startDate fills dateevenement, the column getPerimeterFolderLastEvent orders by;
      // updateDate and updateLogin come from the input, not from the clock or a user argument.
      SQL(
        """
              insert INTO aep_captages_dossiers_evenements (
                iddossier,
                numero,
                dateevenement,
                commentaire,
                loginmaj,
                datemaj
              ) values (
                {folderId},
                {newId},
                {startDate},
                {comment},
                {updateLogin},
                {updateDate}
              )
        """)
        .on(
          "folderId" -> perimeterFolderEventInput.folderId,
          "newId" -> newId,
          "startDate" -> perimeterFolderEventInput.startDate.toDate,
          "comment" -> perimeterFolderEventInput.comment,
          "updateLogin" -> perimeterFolderEventInput.updateLogin,
          "updateDate" -> perimeterFolderEventInput.updateDate.toDate
        )
        .executeUpdate()
    }
  }

}
