/*
 * Upgrades the media Realm schema one version at a time, from the stored version up to the latest
 * step. Each step is guarded by an equality check on a running counter, and the step bumps that
 * counter when it finishes. A single call therefore falls through every later step in order; a
 * file at version 5 runs steps 5 through 21. Later steps look up classes that earlier steps or the
 * base schema created, so the steps must stay in this order and new ones belong at the end.
 */
package app.storage

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.util.Date

class MediaRealmMigration : RealmMigration {
    /**
     * Does nothing when realm is null. Every schema.get(...)!! throws if the named class is
     * absent, which aborts the migration, so each step assumes that the classes it references
     * already exist.
     */
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        realm?.run {
            val schema = this.schema
            // Holds the version the schema has reached so far. It starts at the stored version and
            // grows by one after each applied step, so each following if-block sees the updated
            // value.
            var versionPointer = oldVersion

            // Step from version 0. PdfInfo has to be created first, because the MasterClass fields
            // below point at it through schema.get("PdfInfo").
            if (versionPointer == 0L) {
                schema.create("PdfInfo")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String::class.java)
                        .addField("url", String::class.java)
                        .addField("postId", String::class.java)
                        .addField("downloadId", Int::class.javaPrimitiveType)
                        .addField("downloadProgress", Int::class.javaPrimitiveType)
                        .addField("fileSize", Int::class.javaPrimitiveType)

                // MasterClass, VideoInfo and AudioInfo are not created by this migration, so they
                // must already be in the base schema. Four separate fields link to PdfInfo, and
                // each holds its own object.
                val masterClassSchema = schema.get("MasterClass")!!
                masterClassSchema.addField("bonusOneTitle", String::class.java)
                        .addField("bonusTwoTitle", String::class.java)
                        .addRealmObjectField("bonusOne", schema.get("PdfInfo")!!)
                        .addRealmObjectField("poster", schema.get("PdfInfo")!!)
                        .addRealmObjectField("workbook", schema.get("PdfInfo")!!)
                        .addRealmObjectField("briansNotes", schema.get("PdfInfo")!!)
                        .addRealmObjectField("bonusTwo", schema.get("VideoInfo")!!)
                        .addRealmObjectField("bonusThree", schema.get("AudioInfo")!!)

                versionPointer++
            }

            // Step 1 adds plain fields to four existing classes. Existing rows read the type's
            // default, so companyAffiliation is 0 and companyApproved is false.
            if (versionPointer == 1L) {
                schema.get("Account")!!
                        .addField("companyAffiliation", Int::class.javaPrimitiveType)

                schema.get("MasterClass")!!
                        .addField("companyApproved", Boolean::class.javaPrimitiveType)

                schema.get("PlusOne")!!
                        .addField("companyApproved", Boolean::class.javaPrimitiveType)

                schema.get("Note")!!
                        .addField("companyApproved", Boolean::class.javaPrimitiveType)

                versionPointer++
            }

            // Step 2 creates CoachSession, plus a Lesson class that so far carries only its key;
            // step 3 depends on both.
            if (versionPointer == 2L) {
                // slug is indexed for lookups. The three related lists all point to GenericPost,
                // so GenericPost must already exist, just like VideoInfo and AudioInfo.
                schema.create("CoachSession")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("slug", String::class.java, FieldAttribute.INDEXED)
                        .addField("date", Date::class.java)
                        .addField("title", String::class.java)
                        .addField("subtitle", String::class.java)
                        .addField("description", String::class.java)
                        .addField("link", String::class.java)
                        .addField("sessionDate", Date::class.java)
                        .addField("sessionTime", Date::class.java)
                        .addField("isUpcoming", Boolean::class.javaPrimitiveType)
                        .addField("isLive", Boolean::class.javaPrimitiveType)
                        .addField("isFree", Boolean::class.javaPrimitiveType)
                        .addField("videoThumbnailURL", String::class.java)
                        .addRealmObjectField("videoInfo", schema.get("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .addRealmObjectField("qaVideoInfo", schema.get("VideoInfo")!!)
                        .addRealmObjectField("audioInfo", schema.get("AudioInfo")!!)
                        .addRealmListField("relatedPhilosophersNotes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedPlusOnes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedMasterClasses", schema.get("GenericPost")!!)

                schema.create("Lesson")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)

                versionPointer++
            }

            // Step 3 creates feed classes keyed by an int id, each holding an ordered list of
            // posts in postsBackingStore. They need CoachSession and Lesson from step 2.
            if (versionPointer == 3L) {
                schema.create("CoachSessionFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .addRealmListField("postsBackingStore", schema.get("CoachSession")!!)

                schema.create("LessonFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .addRealmListField("postsBackingStore", schema.get("Lesson")!!)

                versionPointer++
            }

            // Step 4 adds a boolean isCoach to Account, and existing accounts start as false.
            if (versionPointer == 4L) {
                schema.get("Account")!!
                        .addField("isCoach", Boolean::class.javaPrimitiveType)

                versionPointer++
            }

            // Step 5. AssetInfo stores downloadId as a long, unlike PdfInfo's int, and it must
            // exist before CoachSession can gain its assets list below.
            if (versionPointer == 5L) {
                schema.create("AssetInfo")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String::class.java)
                        .addField("subtitle", String::class.java)
                        .addField("typeRawValue", String::class.java)
                        .addField("postId", String::class.java)
                        .addField("postTypeRawValue", String::class.java)
                        .addField("author", String::class.java)
                        .addField("sourceUrl", String::class.java)
                        .addField("sourceId", String::class.java)
                        .addField("thumbnailUrl", String::class.java)
                        .addField("downloadId", Long::class.javaPrimitiveType)
                        .addField("downloadProgress", Int::class.javaPrimitiveType)
                        .addField("fileSize", Int::class.javaPrimitiveType)

                // Existing CoachSession rows get an empty assets list.
                schema.get("CoachSession")!!
                        .addRealmListField("assets", schema.get("AssetInfo")!!)

                versionPointer++
            }

            // Step 6 creates MyList keyed by postId, one row per post, with indexed int columns
            // for the favorited, completed and saved ids.
            if (versionPointer == 6L) {
                schema.create("MyList")
                        .addField("postId", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("postTypeRawValue", String::class.java, FieldAttribute.INDEXED)
                        .addField("favoritedId", Int::class.javaPrimitiveType, FieldAttribute.INDEXED)
                        .addField("completedId", Int::class.javaPrimitiveType, FieldAttribute.INDEXED)
                        .addField("savedId", Int::class.javaPrimitiveType, FieldAttribute.INDEXED)

                versionPointer++
            }

            // Step 7. The created schema is kept in a variable so the feed below can link to it
            // directly. Its layout is CoachSession's plus isComingSoon and an assets list.
            if (versionPointer == 7L) {
                val masterySessionSchema = schema.create("MasterySession")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("slug", String::class.java, FieldAttribute.INDEXED)
                        .addField("date", Date::class.java)
                        .addField("title", String::class.java)
                        .addField("subtitle", String::class.java)
                        .addField("description", String::class.java)
                        .addField("link", String::class.java)
                        .addField("sessionDate", Date::class.java)
                        .addField("sessionTime", Date::class.java)
                        .addField("isUpcoming", Boolean::class.javaPrimitiveType)
                        .addField("isComingSoon", Boolean::class.javaPrimitiveType)
                        .addField("isLive", Boolean::class.javaPrimitiveType)
                        .addField("isFree", Boolean::class.javaPrimitiveType)
                        .addField("videoThumbnailURL", String::class.java)
                        .addRealmObjectField("videoInfo", schema.get("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .addRealmObjectField("qaVideoInfo", schema.get("VideoInfo")!!)
                        .addRealmObjectField("audioInfo", schema.get("AudioInfo")!!)
                        .addRealmListField("relatedPhilosophersNotes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedPlusOnes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedMasterClasses", schema.get("GenericPost")!!)
                        .addRealmListField("assets", schema.get("AssetInfo")!!)

                schema.create("MasterySessionFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .addRealmListField("postsBackingStore", masterySessionSchema)

                versionPointer++
            }

            // Step 8 adds to Account a list of plain strings, not a list of objects.
            if (versionPointer == 8L) {
                schema.get("Account")!!
                        .addRealmListField("coachClassesRaw", String::class.java)

                versionPointer++
            }

            // Step 9 adds an indexed string to CoachSession and then backfills it.
            if (versionPointer == 9L) {
                // Helper for the transform below, which writes the literal "i" into one row's new
                // field.
                fun addSessionClassRaw(obj: DynamicRealmObject) {
                    obj.set("sessionClassRaw", "i")
                }

                // transform visits every CoachSession row present during the migration, so all
                // existing sessions get "i". Rows created later are not touched by this step.
                schema.get("CoachSession")!!
                        .addField("sessionClassRaw", String::class.java, FieldAttribute.INDEXED)
                        .transform { addSessionClassRaw(it) }

                versionPointer++
            }

            // Step 10 repeats step 7's layout for LuminarySession and its feed, again reusing the
            // kept schema for the list link.
            if (versionPointer == 10L) {
                val luminarySessionSchema = schema.create("LuminarySession")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("slug", String::class.java, FieldAttribute.INDEXED)
                        .addField("date", Date::class.java)
                        .addField("title", String::class.java)
                        .addField("subtitle", String::class.java)
                        .addField("description", String::class.java)
                        .addField("link", String::class.java)
                        .addField("sessionDate", Date::class.java)
                        .addField("sessionTime", Date::class.java)
                        .addField("isUpcoming", Boolean::class.javaPrimitiveType)
                        .addField("isComingSoon", Boolean::class.javaPrimitiveType)
                        .addField("isLive", Boolean::class.javaPrimitiveType)
                        .addField("isFree", Boolean::class.javaPrimitiveType)
                        .addField("videoThumbnailURL", String::class.java)
                        .addRealmObjectField("videoInfo", schema.get("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .addRealmObjectField("qaVideoInfo", schema.get("VideoInfo")!!)
                        .addRealmObjectField("audioInfo", schema.get("AudioInfo")!!)
                        .addRealmListField("relatedPhilosophersNotes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedPlusOnes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedMasterClasses", schema.get("GenericPost")!!)
                        .addRealmListField("assets", schema.get("AssetInfo")!!)

                schema.create("LuminarySessionFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .addRealmListField("postsBackingStore", luminarySessionSchema)

                versionPointer++
            }

            // Step 11 adds mediaTypeRawValue to AssetInfo, and existing assets read null.
            if (versionPointer == 11L) {
                schema.get("AssetInfo")!!
                        .addField("mediaTypeRawValue", String::class.java)

                versionPointer++
            }

            // Step 12 creates ModuleSession with LuminarySession's fields plus an indexed
            // postTypeRawValue. No feed class is made for it.
            if (versionPointer == 12L) {
                schema.create("ModuleSession")
                        .addField("postTypeRawValue", String::class.java, FieldAttribute.INDEXED)
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("slug", String::class.java, FieldAttribute.INDEXED)
                        .addField("date", Date::class.java)
                        .addField("title", String::class.java)
                        .addField("subtitle", String::class.java)
                        .addField("description", String::class.java)
                        .addField("link", String::class.java)
                        .addField("sessionDate", Date::class.java)
                        .addField("sessionTime", Date::class.java)
                        .addField("isUpcoming", Boolean::class.javaPrimitiveType)
                        .addField("isComingSoon", Boolean::class.javaPrimitiveType)
                        .addField("isLive", Boolean::class.javaPrimitiveType)
                        .addField("isFree", Boolean::class.javaPrimitiveType)
                        .addField("videoThumbnailURL", String::class.java)
                        .addRealmObjectField("videoInfo", schema.get("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .addRealmObjectField("qaVideoInfo", schema.get("VideoInfo")!!)
                        .addRealmObjectField("audioInfo", schema.get("AudioInfo")!!)
                        .addRealmListField("relatedPhilosophersNotes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedPlusOnes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedMasterClasses", schema.get("GenericPost")!!)
                        .addRealmListField("assets", schema.get("AssetInfo")!!)

                versionPointer++
            }

            // Step 13. TopBook starts with an int primary key, which step 15 converts to a string.
            if (versionPointer == 13L) {
                schema.create("TopBook")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .addField("slug", String::class.java, FieldAttribute.INDEXED)
                        .addField("name", String::class.java)
                        .addField("introVideoID", String::class.java)
                        .addField("introVideoThumbnailURL", String::class.java)
                        .addRealmListField("philosophersNotes", schema.get("GenericPost")!!)
                        .addRealmListField("otherPhilosophersNotes", schema.get("GenericPost")!!)
                        .addRealmListField("relatedMasterClasses", schema.get("GenericPost")!!)

                versionPointer++
            }

            // Step 14 adds sync tracking to MyList: an indexed boolean that is false on existing
            // rows, and a nullable date.
            if (versionPointer == 14L) {
                schema.get("MyList")!!
                        .addField("shouldSync", Boolean::class.javaPrimitiveType, FieldAttribute.INDEXED)
                        .addField("localLastChange", Date::class.java)

                versionPointer++
            }

            // Copies a row's int id into id_tmp as its decimal text, so 42 becomes "42". It is
            // declared outside the step blocks but is only called in step 15.
            fun convertIdToString(obj: DynamicRealmObject) {
                obj.setString("id_tmp", "${obj.getInt("id")}")
            }

            // Step 15 swaps TopBook's int key for a string key, and the order matters. id_tmp must
            // be filled before id is removed, or the values are lost. addPrimaryKey comes last
            // because removing id also dropped its primary key. The old ids were unique ints, so
            // their decimal strings stay unique and the new key holds.
            if (versionPointer == 15L) {
                schema.get("TopBook")!!
                        .addField("id_tmp", String::class.java)
                        .transform { convertIdToString(it) }
                        .removeField("id")
                        .renameField("id_tmp", "id")
                        .renameField("name", "title")
                        .addField("shareURL", String::class.java)
                        .addPrimaryKey("id")

                // renameField keeps the existing values, so each session's link now reads as
                // shareURL.
                schema.get("ModuleSession")!!
                        .renameField("link", "shareURL")

                schema.get("CoachSession")!!
                        .renameField("link", "shareURL")

                versionPointer++
            }

            // Step 16 creates MediaPosition, which stores one playback position in milliseconds
            // per mediaId.
            if (versionPointer == 16L) {
                schema.create("MediaPosition")
                        .addField("mediaId", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("positionMs", Long::class.javaPrimitiveType)

                versionPointer++
            }

            // Step 17 drops the CoachSessionFeed class created in step 3, along with its stored
            // rows.
            if (versionPointer == 17L) {
                schema.remove("CoachSessionFeed")

                versionPointer++
            }

            // Step 18 creates BestOf with a string key and a raw type string; step 20 later adds
            // its date.
            if (versionPointer == 18L) {
                schema.create("BestOf")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("typeBackingStore", String::class.java)

                versionPointer++
            }

            // Step 19. Pack indexes parentId and links to lists of MasterClass, Note and PlusOne
            // objects.
            if (versionPointer == 19L) {
                schema.create("Pack")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("parentId", String::class.java, FieldAttribute.INDEXED)
                        .addField("name", String::class.java)
                        .addField("slug", String::class.java)
                        .addField("description", String::class.java)
                        .addRealmListField("masterClasses", schema.get("MasterClass")!!)
                        .addRealmListField("philosophersNotes", schema.get("Note")!!)
                        .addRealmListField("plusOnes", schema.get("PlusOne")!!)

                versionPointer++
            }

            // Step 20 adds a nullable date to BestOf, and existing rows hold null.
            if (versionPointer == 20L) {
                schema.get("BestOf")!!
                        .addField("date", Date::class.java)

                versionPointer++
            }

            // Step 21 is the latest step and does not advance the counter, so any step added after
            // it needs versionPointer++ here first. Existing modules read null for modifiedDate
            // and 0 for number.
            if (versionPointer == 21L) {
                schema.get("ModuleSession")!!
                        .addField("modifiedDate", Date::class.java)
                        .addField("number", Int::class.javaPrimitiveType)
            }
        }

    }
}
