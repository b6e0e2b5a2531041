package app.storage

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.util.Date

/**
 * Migrates the "media" Realm one schema version at a time, upward from oldVersion.
 */
class MediaRealmMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        // With a null realm the whole migration does nothing.
        realm?.run {
            val schema = this.schema
            // Each block checks this counter and then bumps it. The checks are plain ifs, not
            // else-ifs, so a file at version 3 runs steps 3 through 21 in order within one call.
            var versionPointer = oldVersion

            // PdfInfo must be set up before the MasterClass lines below, because they look it up
            // with !!.
            if (versionPointer == 0L) {
                schema.c("PdfInfo")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String::class.java)
                        .addField("url", String::class.java)
                        .addField("postId", String::class.java)
                        .addField("downloadId", Int::class.javaPrimitiveType)
                        .addField("downloadProgress", Int::class.javaPrimitiveType)
                        .addField("fileSize", Int::class.javaPrimitiveType)

                // !! throws NullPointerException when the call returns null, which propagates out
                // of migrate and aborts it. Every schema lookup below follows the same rule, so
                // each step depends on the steps before it.
                val masterClassSchema = schema.e("MasterClass")!!
                masterClassSchema.addField("bonusOneTitle", String::class.java)
                        .addField("bonusTwoTitle", String::class.java)
                        .e("bonusOne", schema.e("PdfInfo")!!)
                        .e("poster", schema.e("PdfInfo")!!)
                        .e("workbook", schema.e("PdfInfo")!!)
                        .e("briansNotes", schema.e("PdfInfo")!!)
                        .e("bonusTwo", schema.e("VideoInfo")!!)
                        .e("bonusThree", schema.e("AudioInfo")!!)

                // Without this increment none of the following steps would match.
                versionPointer++
            }

            if (versionPointer == 1L) {
                // Primitive int and boolean columns cannot be null, so rows already stored receive
                // 0 or false.
                schema.e("Account")!!
                        .addField("companyAffiliation", Int::class.javaPrimitiveType)

                schema.e("MasterClass")!!
                        .addField("companyApproved", Boolean::class.javaPrimitiveType)

                schema.e("PlusOne")!!
                        .addField("companyApproved", Boolean::class.javaPrimitiveType)

                schema.e("Note")!!
                        .addField("companyApproved", Boolean::class.javaPrimitiveType)

                versionPointer++
            }

            if (versionPointer == 2L) {
                // CoachSession is referenced again in steps 3, 5, 9 and 15, so this step must stay
                // ahead of them.
                schema.c("CoachSession")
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
                        .e("videoInfo", schema.e("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .e("qaVideoInfo", schema.e("VideoInfo")!!)
                        .e("audioInfo", schema.e("AudioInfo")!!)
                        .c("relatedPhilosophersNotes", schema.e("GenericPost")!!)
                        .c("relatedPlusOnes", schema.e("GenericPost")!!)
                        .c("relatedMasterClasses", schema.e("GenericPost")!!)

                // Lesson gets only a primary key here, and step 3 refers to it.
                schema.c("Lesson")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)

                versionPointer++
            }

            if (versionPointer == 3L) {
                // Feed ids are ints, unlike the String ids of the posts they hold.
                schema.c("CoachSessionFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .c("postsBackingStore", schema.e("CoachSession")!!)

                schema.c("LessonFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .c("postsBackingStore", schema.e("Lesson")!!)

                versionPointer++
            }

            if (versionPointer == 4L) {
                schema.e("Account")!!
                        .addField("isCoach", Boolean::class.javaPrimitiveType)

                versionPointer++
            }

            if (versionPointer == 5L) {
                // AssetInfo is referenced by steps 7, 10, 11 and 12, so it must exist before them.
                // Its downloadId is a Long, while PdfInfo's is an Int.
                schema.c("AssetInfo")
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

                schema.e("CoachSession")!!
                        .c("assets", schema.e("AssetInfo")!!)

                versionPointer++
            }

            if (versionPointer == 6L) {
                // With postId as primary key, there can be at most one MyList row per post.
                schema.c("MyList")
                        .addField("postId", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("postTypeRawValue", String::class.java, FieldAttribute.INDEXED)
                        .addField("favoritedId", Int::class.javaPrimitiveType, FieldAttribute.INDEXED)
                        .addField("completedId", Int::class.javaPrimitiveType, FieldAttribute.INDEXED)
                        .addField("savedId", Int::class.javaPrimitiveType, FieldAttribute.INDEXED)

                versionPointer++
            }

            if (versionPointer == 7L) {
                // Kept in a local so the feed below reuses this schema without another lookup.
                val masterySessionSchema = schema.c("MasterySession")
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
                        .e("videoInfo", schema.e("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .e("qaVideoInfo", schema.e("VideoInfo")!!)
                        .e("audioInfo", schema.e("AudioInfo")!!)
                        .c("relatedPhilosophersNotes", schema.e("GenericPost")!!)
                        .c("relatedPlusOnes", schema.e("GenericPost")!!)
                        .c("relatedMasterClasses", schema.e("GenericPost")!!)
                        .c("assets", schema.e("AssetInfo")!!)

                schema.c("MasterySessionFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .c("postsBackingStore", masterySessionSchema)

                versionPointer++
            }

            if (versionPointer == 8L) {
                schema.e("Account")!!
                        .d("coachClassesRaw", String::class.java)

                versionPointer++
            }

            if (versionPointer == 9L) {
                // Applied through transform to each CoachSession row already stored, right after
                // the column is added. Rows written later never pass through it.
                fun addSessionClassRaw(obj: DynamicRealmObject) {
                    obj.k("sessionClassRaw", "i")
                }

                schema.e("CoachSession")!!
                        .addField("sessionClassRaw", String::class.java, FieldAttribute.INDEXED)
                        .transform { addSessionClassRaw(it) }

                versionPointer++
            }

            if (versionPointer == 10L) {
                // Same field set as MasterySession in step 7, held in a local for the feed below.
                val luminarySessionSchema = schema.c("LuminarySession")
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
                        .e("videoInfo", schema.e("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .e("qaVideoInfo", schema.e("VideoInfo")!!)
                        .e("audioInfo", schema.e("AudioInfo")!!)
                        .c("relatedPhilosophersNotes", schema.e("GenericPost")!!)
                        .c("relatedPlusOnes", schema.e("GenericPost")!!)
                        .c("relatedMasterClasses", schema.e("GenericPost")!!)
                        .c("assets", schema.e("AssetInfo")!!)

                schema.c("LuminarySessionFeed")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .c("postsBackingStore", luminarySessionSchema)

                versionPointer++
            }

            if (versionPointer == 11L) {
                schema.e("AssetInfo")!!
                        .addField("mediaTypeRawValue", String::class.java)

                versionPointer++
            }

            if (versionPointer == 12L) {
                // postTypeRawValue is indexed. No feed is created for ModuleSession.
                schema.c("ModuleSession")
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
                        .e("videoInfo", schema.e("VideoInfo")!!)
                        .addField("qaVideoThumbnailURL", String::class.java)
                        .e("qaVideoInfo", schema.e("VideoInfo")!!)
                        .e("audioInfo", schema.e("AudioInfo")!!)
                        .c("relatedPhilosophersNotes", schema.e("GenericPost")!!)
                        .c("relatedPlusOnes", schema.e("GenericPost")!!)
                        .c("relatedMasterClasses", schema.e("GenericPost")!!)
                        .c("assets", schema.e("AssetInfo")!!)

                versionPointer++
            }

            if (versionPointer == 13L) {
                schema.c("TopBook")
                        .addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        .addField("slug", String::class.java, FieldAttribute.INDEXED)
                        .addField("name", String::class.java)
                        .addField("introVideoID", String::class.java)
                        .addField("introVideoThumbnailURL", String::class.java)
                        .c("philosophersNotes", schema.e("GenericPost")!!)
                        .c("otherPhilosophersNotes", schema.e("GenericPost")!!)
                        .c("relatedMasterClasses", schema.e("GenericPost")!!)

                versionPointer++
            }

            if (versionPointer == 14L) {
                schema.e("MyList")!!
                        .addField("shouldSync", Boolean::class.javaPrimitiveType, FieldAttribute.INDEXED)
                        .addField("localLastChange", Date::class.java)

                versionPointer++
            }

            // Uses a string template, so an int id of 42 becomes "42".
            fun convertIdToString(obj: DynamicRealmObject) {
                obj.B("id_tmp", "${obj.f("id")}")
            }

            // TopBook's int id becomes a String. The value is copied into id_tmp by transform
            // before any later call in the chain touches id, and id_tmp is then renamed to id.
            // Reordering these calls would lose the existing ids.
            if (versionPointer == 15L) {
                schema.e("TopBook")!!
                        .addField("id_tmp", String::class.java)
                        .transform { convertIdToString(it) }
                        .q("id")
                        .renameField("id_tmp", "id")
                        .renameField("name", "title")
                        .addField("shareURL", String::class.java)
                        .b("id")

                // renameField keeps the existing values under the new name.
                schema.e("ModuleSession")!!
                        .renameField("link", "shareURL")

                schema.e("CoachSession")!!
                        .renameField("link", "shareURL")

                versionPointer++
            }

            if (versionPointer == 16L) {
                // The primary key allows one stored position per mediaId.
                schema.c("MediaPosition")
                        .addField("mediaId", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("positionMs", Long::class.javaPrimitiveType)

                versionPointer++
            }

            if (versionPointer == 17L) {
                schema.q("CoachSessionFeed")

                versionPointer++
            }

            if (versionPointer == 18L) {
                schema.c("BestOf")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("typeBackingStore", String::class.java)

                versionPointer++
            }

            if (versionPointer == 19L) {
                // Pack references MasterClass, Note and PlusOne, so all three must already exist
                // when this step runs.
                schema.c("Pack")
                        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("parentId", String::class.java, FieldAttribute.INDEXED)
                        .addField("name", String::class.java)
                        .addField("slug", String::class.java)
                        .addField("description", String::class.java)
                        .c("masterClasses", schema.e("MasterClass")!!)
                        .c("philosophersNotes", schema.e("Note")!!)
                        .c("plusOnes", schema.e("PlusOne")!!)

                versionPointer++
            }

            if (versionPointer == 20L) {
                schema.e("BestOf")!!
                        .addField("date", Date::class.java)

                versionPointer++
            }

            // This is the last step and it has no increment, so a version-22 step needs
            // versionPointer++ added here first.
            if (versionPointer == 21L) {
                schema.e("ModuleSession")!!
                        .addField("modifiedDate", Date::class.java)
                        .addField("number", Int::class.javaPrimitiveType)
            }
        }

    }
}
