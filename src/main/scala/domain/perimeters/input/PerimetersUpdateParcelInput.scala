  package domain.perimeters.input

  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx
  import play.api.libs.json.Format

/**
 * Each Option field may be absent from the input and then reads as None.
 */
case class PerimetersUpdateParcelInput(perimeterFolderId: Int, // dossier auquel le périmètre est rattaché
                                       perimeterId: Int, // périmètre contenant parcelle sur laquelle on fait la modif
                                       parcelId: Int, // id de la parcelle sur laquelle on fait la modif
                                       parcel: Option[String],
                                       section: Option[String],
                                       subdivision: Option[String],
                                       city: Option[String],
                                       address: Option[String],
                                       area: Option[Float],
                                       classOfDirt: Option[String])

  object PerimetersUpdateParcelInput {
    /**
     * Missing keys fall back to declared defaults, but no field declares one, so
     * perimeterFolderId, perimeterId and parcelId must be present in the JSON.
     */
    implicit val format: Format[PerimetersUpdateParcelInput] = Jsonx.formatCaseClassUseDefaults[PerimetersUpdateParcelInput]
  }
