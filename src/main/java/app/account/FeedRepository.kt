/*
 * Fetches content listings and single posts from the remote API and writes them into Realm,
 * emitting once the write has finished. Most fetch methods follow one path: build the request with
 * an explicit or default sort order, parse the body in a map step (typed listings use a Gson
 * TypeToken), then open the default Realm, write in one transaction and close it. In the listing
 * methods, page 1 clears the stored feed list or rows first, and later pages append to them.
 * storePost is the shared writer for the filtered-list and search paths, and the zip methods
 * combine several single-post fetches into one emission.
 */
package app.account

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import api.ApiV3
import app.features.FeatureManager
import app.mylist.MyListFilter
import app.realm.RealmConfigs
import app.realm.RealmFactory
import app.realm.RealmStore
import app.tracking.Clock
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import me.optimize.data.model.Announcement
import me.optimize.data.model.FeaturedPost
import me.optimize.data.model.Item
import me.optimize.data.model.MasterClass
import me.optimize.data.model.FeedType
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.Note
import me.optimize.data.model.OrderOption
import me.optimize.data.model.PlusOne
import me.optimize.data.model.Post
import me.optimize.data.model.PostType
import me.optimize.data.model.SafePost
import app.content.payload.DashboardPayload
import app.content.payload.ListingPayload
import app.content.payload.MasterClassPayloadFields
import app.content.payload.PaginationPayload
import app.content.payload.PhilosophersNotePayloadFields
import app.content.payload.PlusOnePayloadFields
import app.content.payload.PostPayload
import app.content.payload.SessionPayload
import me.optimize.feed.model.MasterClassFeed
import me.optimize.feed.model.MixedFeed
import me.optimize.feed.model.NoteFeed
import me.optimize.feed.model.PlusOneFeed
import java.util.Date

class FeedRepository(
  val apiv3: ApiV3,
  val gson: Gson,
  featuresManager: FeatureManager,
) {
  /**
   * Each element of the page goes through storePost inside one transaction, and nothing is cleared
   * beforehand, so repeated calls only add or update items.
   */
  fun fetchFilteredList(myListFilter: MyListFilter, page: Int, pageSize: Int): Observable<Unit> {
    return apiv3.listItems(myListFilter.handle, page, pageSize)
      .map { result ->
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
          result.data.forEach {
            storePost(elem = it)
          }
        }
        realm.close()
      }
  }

  fun fetchMasterClasses(page: Int, orderOption: OrderOption?): Observable<Unit> {
    // A given option becomes "attribute mode" joined by a space, so a field attribute "title" with
    // mode "asc" sends "title asc". With no option, the post type's default order is sent.
    val observable = if (orderOption != null) {
      apiv3.posts(
        type = PostType.MasterClass.apiPathComponent,
        order = "${orderOption.field.attributeName} ${orderOption.mode.rawValue}",
        page = page
      )
    } else {
      apiv3.posts(
        type = PostType.MasterClass.apiPathComponent,
        order = PostType.MasterClass.apiDefaultOrder,
        page = page
      )
    }

    // cache() shares one network response among all subscribers, but the map below still runs once
    // per subscriber, so each subscription repeats the Realm write.
    return observable.cache()
      .map { responseBody ->
        val postsPageType =
          object : TypeToken<ListingPayload<PostPayload<MasterClassPayloadFields>>>() {}.type
        // The TypeToken keeps the nested generic types, which Gson could not recover from a plain
        // class because of type erasure.
        val result: ListingPayload<PostPayload<MasterClassPayloadFields>> = gson.fromJson(
          responseBody.toString(), postsPageType
        )
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
          val feed =
            realm.where(MasterClassFeed::class.java).findFirst() ?: realm.createObject(MasterClassFeed::class.java)
          if (page == 1) {
            // Clearing on page 1 only unlinks posts from the feed list. The MasterClass objects
            // stay in Realm and are updated again by createOrUpdate.
            feed.postsBackingStore.removeAll { true }
          }
          result.data.forEach {
            val masterClass = MasterClass.createOrUpdate(payload = it)
            // The linear id scan stops overlapping pages from adding twice. If id 7 came on page 1
            // and appears again on page 2, it is updated but not appended again.
            if (feed.postsBackingStore.firstOrNull { post -> post.id == masterClass.id } == null) {
              feed.postsBackingStore.add(masterClass)
            }
          }
        }
        realm.close()
      }
  }

  fun fetchNotes(page: Int, orderOption: OrderOption?): Observable<Unit> {
    val observable = if (orderOption != null) {
      apiv3.posts(
        type = PostType.Note.apiPathComponent,
        order = "${orderOption.field.attributeName} ${orderOption.mode.rawValue}",
        page = page
      )
    } else {
      apiv3.posts(
        type = PostType.Note.apiPathComponent,
        order = PostType.Note.apiDefaultOrder,
        page = page
      )
    }

    return observable.cache()
      .map { responseBody ->
        val postsPageType =
          object : TypeToken<ListingPayload<PostPayload<PhilosophersNotePayloadFields>>>() {}.type
        val result: ListingPayload<PostPayload<PhilosophersNotePayloadFields>> = gson.fromJson(
          responseBody.toString(), postsPageType
        )

        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
          val feed = realm.where(NoteFeed::class.java).findFirst() ?: realm.createObject(NoteFeed::class.java)
          if (page == 1) {
            feed.postsBackingStore.removeAll { true }
          }
          result.data.forEach {
            val note = Note.createOrUpdate(payload = it)
            if (feed.postsBackingStore.firstOrNull { post -> post.id == note.id } == null) {
              feed.postsBackingStore.add(note)
            }
          }
        }

        realm.close()
      }
  }

  fun fetchPlusOnes(page: Int, orderOption: OrderOption?): Observable<Unit> {
    val observable = if (orderOption != null) {
      apiv3.posts(
        type = PostType.PlusOne.apiPathComponent,
        order = "${orderOption.field.attributeName} ${orderOption.mode.rawValue}",
        page = page
      )
    } else {
      apiv3.posts(
        type = PostType.PlusOne.apiPathComponent,
        order = PostType.PlusOne.apiDefaultOrder,
        page = page
      )
    }

    return observable.cache()
      .map { responseBody ->
        val postsPageType =
          object : TypeToken<ListingPayload<PostPayload<PlusOnePayloadFields>>>() {}.type
        val result: ListingPayload<PostPayload<PlusOnePayloadFields>> = gson.fromJson(
          responseBody.toString(), postsPageType
        )

        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
          val feed = realm.where(PlusOneFeed::class.java).findFirst() ?: realm.createObject(PlusOneFeed::class.java)
          if (page == 1) {
            feed.posts.removeAll { true }
          }
          result.data.forEach {
            val plusOne = PlusOne.createOrUpdate(payload = it)
            if (feed.posts.firstOrNull { post -> post.id == plusOne.id } == null) {
              feed.posts.add(plusOne)
            }
          }
        }

        realm.close()
      }
  }

  fun fetchPost(
    id: String,
    postType: PostType
  ): Observable<RealmObject?> {
    // The id string must parse as an Int, or toInt throws before any request is made.
    return apiv3.post(type = postType.apiPathComponent, id = id.toInt())
      .cache()
      .map { elem ->
        val item = postType.createRealmObject(elem, Gson())
        item?.let {
          RealmStore.save(item)
        }
        item
      }
  }

  /**
   * Sessions are stored as standalone ModuleSession rows keyed by post type, not linked into a
   * feed object.
   */
  fun fetchSessions(postType: PostType, page: Int, orderOption: OrderOption?): Observable<Unit> {
    val observable = if (orderOption != null) {
      apiv3.posts(postType.apiPathComponent, page, order = "${orderOption.field.attributeName} ${orderOption.mode.rawValue}")
    } else {
      apiv3.posts(postType.apiPathComponent, page, order = PostType.PlusOne.apiDefaultOrder)
    }

    return observable.cache()
      .map { responseBody ->
        val listingType =
          object : TypeToken<ListingPayload<PostPayload<SessionPayload>>>() {}.type
        val result: ListingPayload<PostPayload<SessionPayload>> = gson.fromJson(
          responseBody.toString(), listingType
        )
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
          if (page == 1) {
            // Page 1 deletes only the sessions whose raw post type matches, so sessions of other
            // types survive.
            realm.where(ModuleSession::class.java)
              .equalTo(ModuleSession.postTypeRawValueField, postType.rawValue)
              .findAll().deleteAllFromRealm()
          }

          result.data.forEach {
            val session = ModuleSession.createOrUpdate(it, postType)
            // copyToRealmOrUpdate writes by primary key, so a session that is already stored is
            // overwritten rather than duplicated.
            realm.copyToRealmOrUpdate(session)
          }
        }
        realm.close()
      }
  }

  fun search(text: String, page: Int): Observable<PaginationPayload> {
    return apiv3.search(
      search = text,
      page = page,
      section = PostType.allForSearch.joinToString(",") { it.getSection() }
    )
      .map { result ->
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
          val feedBackingField = FeedType.search.rawValue
          // The primary key field name is read from the Realm schema, so the lookup below does not
          // depend on its spelling. The search feed's key is the search FeedType raw value.
          val primaryKey =
            realm.schema[MixedFeed::class.java.simpleName]!!.primaryKey
          val feed = realm.where(MixedFeed::class.java)
            .equalTo(primaryKey, feedBackingField)
            .findFirst() ?: realm.createObject(MixedFeed::class.java, feedBackingField)
          if (page == 1) {
            feed.posts.removeAll { true }
          }
          result.data.forEach { element ->
            storePost(element, feed)
          }
        }
        realm.close()

        // When the response has no pagination meta, callers get an empty pagination payload
        // instead of null.
        result.meta?.pagination ?: PaginationPayload.empty()
      }
  }

  fun fetchAnnouncements(): Observable<List<Announcement>> {
    // Announcements are mapped in memory and never stored in Realm.
    return apiv3.getAnnouncements()
      .cache()
      .map { result ->
        result.data.map {
          // A missing copy or url becomes an empty string, and the thumbnail is always empty.
          Announcement(
            id = it.id,
            title = it.title,
            subtitle = it.fields?.announcementCopywriting?.let { Clock.clean(it) } ?: "",
            date = it.postDate,
            thumbnailURLString = "",
            relatedURLString = it.url ?: ""
          )
        }
      }
  }

  /**
   * page only decides whether the stored featured posts are cleared. The dashboard request itself
   * takes no page.
   */
  fun fetchDashboard(page: Int): Observable<List<SafePost>> {
    return apiv3.userDashboard()
      .map { dashboard: DashboardPayload ->
        val realm = Realm.getDefaultInstance()

        val posts = mutableListOf<SafePost>()
        realm.executeTransaction { realm ->
          if (page == 1) {
            // On page 1 every FeaturedPost is deleted first, because createObject below inserts by
            // primary key and throws if that key is already stored.
            realm.delete(FeaturedPost::class.java)
          }

          dashboard.dailyWisdom.forEach { item ->
            val postType = PostType.fromSection(item.section) ?: return@forEach
            val featuredPost = realm.createObject(FeaturedPost::class.java, item.id.toString())
            featuredPost.typeBackingStore = postType.rawValue
            featuredPost.date = Date()
            // Only id and type are copied out, so the returned SafePost values do not depend on
            // the Realm that is closed below.
            posts.add(SafePost(featuredPost.id, featuredPost.type))
          }
        }
        realm.close()
        posts
      }
  }

  fun fetchGenericContent(contentList: List<Post?>): Observable<List<Array<Any?>>> {
    val list = contentList.map {
      // A null entry in contentList throws here, as soon as the list is mapped.
      fetchPost(it!!.id, it.type)
    }
    // zip waits until every post fetch has emitted, passes their results in input order, and wraps
    // that array in a one-element list. An empty input completes without emitting.
    return Observable.zip(list) { results ->
      listOf(results)
    }
  }

  fun fetchContentsZipped(contentList: List<Item>): Observable<List<Array<Any?>>> {
    val list = contentList.map {
      // This is the same fan-out as fetchGenericContent, but for Item values, which cannot be
      // null.
      fetchPost(it.id, it.type)
    }
    return Observable.zip(list) { results ->
      listOf(results)
    }
  }

  // Builds the realm object for the element's section, links it into the feed if given, and saves it.
  private fun storePost(
    elem: JsonElement,
    feed: MixedFeed? = null
  ) {
    val realmObjects = mutableListOf<RealmObject>()

    // The element must be a JSON object with a string "section", or these accessors throw.
    val section = elem.asJsonObject.get("section").asString
    // An unknown section leaves the element unstored and, in search, unlinked from the feed.
    val postType = PostType.fromSection(section) ?: return
    val realmObject = postType.createRealmObject(elem, gson)
    // Throws if createRealmObject returns null or an object that is not a MediaItem2.
    val item = realmObject as MediaItem2
    realmObjects.add(realmObject)
    val post = Post(postId = item.id, postTypeRawValue = postType.rawValue)
    // A feed is passed only from search, so this link is written within the caller's transaction.
    feed?.posts?.add(post)

    if (realmObjects.size > 0) {
      // A Realm configured for RealmObject is used when one exists; otherwise the default Realm is
      // used.
      val realmConfig = RealmConfigs.configFor(RealmObject::class.java)
      val realm = realmConfig?.let {
        RealmFactory.createRealm(it)
      } ?: Realm.getDefaultInstance()

      RealmStore.transact(realm) { realm ->
        if (RealmStore.hasStaleEntries(realmObjects.first())) {
          RealmStore.deleteStale(realmObjects, realm)
        }

        realmObjects.forEach {
          if (RealmStore.exists(it, realm)) {
            realm.copyToRealmOrUpdate(it)
          } else {
            // Its related posts may be stored already, which a plain insert refuses.
            realm.insertOrUpdate(it)
          }
        }
      }
      realm.close()
    }
  }
}
