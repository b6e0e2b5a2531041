/*
 * Bridges Gson to ModelJsonCodec. ModelAdapterFactory maps each supported model class to a small
 * TypeAdapter, and each adapter's read and write pass the stream and the Gson instance to the
 * matching static method of ModelJsonCodec. The four static helpers resolve an adapter through a
 * given Gson, then read or write one value or a run of array elements; other code in the package
 * can call them. An adapter is built only when Gson asks the factory for its type. It holds only
 * the Gson reference, so it keeps no state between values.
 */
package adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vimeo.networking.model.Category;
import com.vimeo.networking.model.CategoryList;
import com.vimeo.networking.model.Channel;
import com.vimeo.networking.model.ChannelList;
import com.vimeo.networking.model.Comment;
import com.vimeo.networking.model.CommentList;
import com.vimeo.networking.model.Connection;
import com.vimeo.networking.model.ConnectionCollection;
import com.vimeo.networking.model.Email;
import com.vimeo.networking.model.Embed;
import com.vimeo.networking.model.FeedItem;
import com.vimeo.networking.model.FeedList;
import com.vimeo.networking.model.Group;
import com.vimeo.networking.model.Interaction;
import com.vimeo.networking.model.InteractionCollection;
import com.vimeo.networking.model.Metadata;
import com.vimeo.networking.model.Paging;
import com.vimeo.networking.model.Picture;
import com.vimeo.networking.model.PictureCollection;
import com.vimeo.networking.model.PictureResource;
import com.vimeo.networking.model.PinCodeInfo;
import com.vimeo.networking.model.Preferences;
import com.vimeo.networking.model.Privacy;
import com.vimeo.networking.model.Quota;
import com.vimeo.networking.model.Recommendation;
import com.vimeo.networking.model.Space;
import com.vimeo.networking.model.StatsCollection;
import com.vimeo.networking.model.Tag;
import com.vimeo.networking.model.UploadQuota;
import com.vimeo.networking.model.User;
import com.vimeo.networking.model.UserBadge;
import com.vimeo.networking.model.UserList;
import com.vimeo.networking.model.Video;
import com.vimeo.networking.model.VideoFile;
import com.vimeo.networking.model.VideoList;
import com.vimeo.networking.model.VideosPreference;
import com.vimeo.networking.model.VimeoAccount;
import com.vimeo.networking.model.VodItem;
import com.vimeo.networking.model.VodList;
import com.vimeo.networking.model.Website;
import com.vimeo.networking.model.playback.Drm;
import com.vimeo.networking.model.playback.Play;
import com.vimeo.networking.model.playback.PlayProgress;
import com.vimeo.networking.model.playback.VideoLog;
import com.vimeo.networking.model.search.FacetOption;
import com.vimeo.networking.model.search.SearchFacet;
import com.vimeo.networking.model.search.SearchFacetCollection;
import com.vimeo.networking.model.search.SearchResponse;
import com.vimeo.networking.model.search.SearchResult;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Final and without instances of its own; it only groups the helpers, the factory and the adapter
 * classes. Only the factory is public, so outside the package these adapters are reached through a
 * Gson that has the factory registered.
 */
public final class ModelTypeAdapters {

    /**
     * Reads exactly one value with whatever adapter the given Gson resolves for clazz. That
     * adapter is one of the classes below only if ModelAdapterFactory is registered with that
     * Gson; otherwise it is Gson's own or another factory's. Gson caches resolved adapters, so
     * repeated calls for the same class are cheap after the first.
     */
    static <T> T readObject(Gson gson, Class<T> clazz, JsonReader reader) throws IOException {
        TypeAdapter<T> adapter = gson.getAdapter(clazz);
        return adapter.read(reader);
    }

    /**
     * Precondition: the reader must already be inside an array, after beginArray, and the caller
     * must call endArray afterwards, because this loop touches neither bracket. For the input [a,
     * b, c] hasNext is true three times and the list ends with three elements. For [] it is false
     * at once and the result is an empty list, never null.
     */
    static <T> ArrayList<T> readList(Gson gson, Class<T> clazz, JsonReader reader) throws IOException {

        // A new list on every call, so the caller owns the result.
        ArrayList<T> list = new ArrayList<>();

        // The adapter is looked up once, before the loop, rather than once per element.
        TypeAdapter<T> adapter = gson.getAdapter(clazz);

        // hasNext turns false at the closing bracket of the current array, so the loop stops there
        // without consuming the bracket.
        while (reader.hasNext()) {
            // Each read must consume exactly one whole element; otherwise the next hasNext check
            // would see a partly read value.
            T element = adapter.read(reader);
            list.add(element);
        }

        return list;
    }

    /**
     * Mirror of readList: writes the elements one after another with no beginArray or endArray, so
     * the caller must bracket the call to get a valid JSON array. An empty list writes nothing
     * between those brackets. A null list throws NullPointerException from the enhanced for loop
     * before anything is written.
     */
    static <T> void writeList(Gson gson, Class<T> clazz, JsonWriter writer, ArrayList<T> list) throws IOException {

        // The raw TypeAdapter type lets write take each element without a generic check. The
        // adapter still comes from clazz, so each element is written as clazz, not as its runtime
        // subclass.
        TypeAdapter adapter = gson.getAdapter(clazz);

        // Elements are written in list order, so a list read back with readList keeps the same
        // order.
        for (T element : list) {
            adapter.write(writer, element);
        }
    }

    /**
     * Writes a single value with the adapter Gson resolves for clazz. As in writeList, the
     * declared class chooses the adapter, not the runtime type of object.
     */
    static <T> void writeObject(Gson gson, Class<T> clazz, JsonWriter writer, T object) throws IOException {
        // A raw adapter again, so object is passed to write without an unchecked cast at the call
        // site.
        TypeAdapter adapter = gson.getAdapter(clazz);
        adapter.write(writer, object);
    }

    /**
     * Register this factory with a GsonBuilder to route the model classes below to their adapters.
     * Gson calls create for every type it has not resolved yet and uses the first non-null answer.
     */
    public static class ModelAdapterFactory implements TypeAdapterFactory {

        /**
         * Gson caches the returned adapter per type token, so for one Gson instance each model
         * class normally reaches this method once. The constructors only store gson, so creating
         * an adapter here does not call back into Gson's lookup.
         */
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

            // Only the raw class is examined. For TypeToken of ArrayList<Video> the raw type is
            // ArrayList, no branch matches and null is returned. Gson's collection adapter then
            // asks for Video, which reaches the Video branch.
            Class<? super T> clazz = type.getRawType();

            // Matching uses ==, so only the exact class matches; a subclass or interface of a
            // listed model gets null here. Each branch compares against a different class, so at
            // most one can match and the branch order changes only how many comparisons run.
            if (clazz == Connection.class) {
                // The unchecked cast holds because this branch runs only when T's raw type is the
                // class the adapter was written for.
                return (TypeAdapter<T>) new ConnectionAdapter(gson);
            } else if (clazz == VideoList.class) {
                return (TypeAdapter<T>) new VideoListAdapter(gson);
            } else if (clazz == User.class) {
                return (TypeAdapter<T>) new UserAdapter(gson);
            } else if (clazz == SearchFacetCollection.class) {
                return (TypeAdapter<T>) new SearchFacetCollectionAdapter(gson);
            } else if (clazz == InteractionCollection.class) {
                return (TypeAdapter<T>) new InteractionCollectionAdapter(gson);
            } else if (clazz == Email.class) {
                return (TypeAdapter<T>) new EmailAdapter(gson);
            } else if (clazz == PinCodeInfo.class) {
                return (TypeAdapter<T>) new PinCodeInfoAdapter(gson);
            } else if (clazz == Picture.class) {
                return (TypeAdapter<T>) new PictureAdapter(gson);
            } else if (clazz == Paging.class) {
                return (TypeAdapter<T>) new PagingAdapter(gson);
            } else if (clazz == Quota.class) {
                return (TypeAdapter<T>) new QuotaAdapter(gson);
            } else if (clazz == CategoryList.class) {
                return (TypeAdapter<T>) new CategoryListAdapter(gson);
            } else if (clazz == FeedList.class) {
                return (TypeAdapter<T>) new FeedListAdapter(gson);
            } else if (clazz == Video.class) {
                return (TypeAdapter<T>) new VideoAdapter(gson);
            } else if (clazz == SearchResult.class) {
                return (TypeAdapter<T>) new SearchResultAdapter(gson);
            } else if (clazz == Embed.class) {
                return (TypeAdapter<T>) new EmbedAdapter(gson);
            } else if (clazz == Category.class) {
                return (TypeAdapter<T>) new CategoryAdapter(gson);
            } else if (clazz == Channel.class) {
                return (TypeAdapter<T>) new ChannelAdapter(gson);
            } else if (clazz == VideoFile.class) {
                return (TypeAdapter<T>) new VideoFileAdapter(gson);
            } else if (clazz == Interaction.class) {
                return (TypeAdapter<T>) new InteractionAdapter(gson);
            } else if (clazz == UserList.class) {
                return (TypeAdapter<T>) new UserListAdapter(gson);
            } else if (clazz == Comment.class) {
                return (TypeAdapter<T>) new CommentAdapter(gson);
            } else if (clazz == Tag.class) {
                return (TypeAdapter<T>) new TagAdapter(gson);
            } else if (clazz == UserBadge.class) {
                return (TypeAdapter<T>) new UserBadgeAdapter(gson);
            } else if (clazz == StatsCollection.class) {
                return (TypeAdapter<T>) new StatsCollectionAdapter(gson);
            } else if (clazz == Play.class) {
                return (TypeAdapter<T>) new PlayAdapter(gson);
            } else if (clazz == Space.class) {
                return (TypeAdapter<T>) new SpaceAdapter(gson);
            } else if (clazz == VimeoAccount.class) {
                return (TypeAdapter<T>) new VimeoAccountAdapter(gson);
            } else if (clazz == ConnectionCollection.class) {
                return (TypeAdapter<T>) new ConnectionCollectionAdapter(gson);
            } else if (clazz == Recommendation.class) {
                return (TypeAdapter<T>) new RecommendationAdapter(gson);
            } else if (clazz == Website.class) {
                return (TypeAdapter<T>) new WebsiteAdapter(gson);
            } else if (clazz == Preferences.class) {
                return (TypeAdapter<T>) new PreferencesAdapter(gson);
            } else if (clazz == VideoLog.class) {
                return (TypeAdapter<T>) new VideoLogAdapter(gson);
            } else if (clazz == UploadQuota.class) {
                return (TypeAdapter<T>) new UploadQuotaAdapter(gson);
            } else if (clazz == VodList.class) {
                return (TypeAdapter<T>) new VodListAdapter(gson);
            } else if (clazz == FacetOption.class) {
                return (TypeAdapter<T>) new FacetOptionAdapter(gson);
            } else if (clazz == Group.class) {
                return (TypeAdapter<T>) new GroupAdapter(gson);
            } else if (clazz == Privacy.class) {
                return (TypeAdapter<T>) new PrivacyAdapter(gson);
            } else if (clazz == SearchFacet.class) {
                return (TypeAdapter<T>) new SearchFacetAdapter(gson);
            } else if (clazz == SearchResponse.class) {
                return (TypeAdapter<T>) new SearchResponseAdapter(gson);
            } else if (clazz == VodItem.class) {
                return (TypeAdapter<T>) new VodItemAdapter(gson);
            } else if (clazz == VideosPreference.class) {
                return (TypeAdapter<T>) new VideosPreferenceAdapter(gson);
            } else if (clazz == PictureResource.class) {
                return (TypeAdapter<T>) new PictureResourceAdapter(gson);
            } else if (clazz == FeedItem.class) {
                return (TypeAdapter<T>) new FeedItemAdapter(gson);
            } else if (clazz == VodItem.Publish.class) {
                return (TypeAdapter<T>) new PublishAdapter(gson);
            } else if (clazz == PlayProgress.class) {
                return (TypeAdapter<T>) new PlayProgressAdapter(gson);
            } else if (clazz == ChannelList.class) {
                return (TypeAdapter<T>) new ChannelListAdapter(gson);
            } else if (clazz == PictureCollection.class) {
                return (TypeAdapter<T>) new PictureCollectionAdapter(gson);
            } else if (clazz == Metadata.class) {
                return (TypeAdapter<T>) new MetadataAdapter(gson);
            } else if (clazz == Drm.class) {
                return (TypeAdapter<T>) new DrmAdapter(gson);
            } else if (clazz == CommentList.class) {
                return (TypeAdapter<T>) new CommentListAdapter(gson);
            }

            // Null tells Gson this factory does not handle the type, so Gson goes on to its other
            // factories, including reflection for plain classes.
            return null;
        }
    }

    /**
     * Returned by the factory only when the requested raw type is exactly Connection. Both
     * directions forward the stream and the stored Gson to the codec, which does the
     * field-by-field mapping.
     */
    static class ConnectionAdapter extends TypeAdapter<Connection> {
        /**
         * The Gson that asked the factory for this adapter. It is passed to the codec unchanged,
         * so any adapter lookups during reading or writing use the same configuration and
         * registered factories.
         */
        private final Gson gson;

        /**
         * Stores the reference and calls nothing on Gson, so the factory can build this adapter
         * while Gson is still resolving the type.
         */
        public ConnectionAdapter(Gson gson) {
            this.gson = gson;
        }

        /**
         * Consumes nothing itself; how much of the stream is read, and what is returned for any
         * token, is decided entirely by the codec call.
         */
        @Override
        public Connection read(JsonReader in) throws IOException {
            return ModelJsonCodec.readConnection(gson, in);
        }

        /**
         * Writes nothing of its own; the output for value, including the case of a null value,
         * comes entirely from the codec.
         */
        @Override
        public void write(JsonWriter out, Connection value) throws IOException {
            ModelJsonCodec.writeConnection(gson, out, value);
        }
    }

    /**
     * A field declared as VideoList resolves here, but a field declared as a subclass of VideoList
     * would not, because the factory matches the raw class with ==.
     */
    static class VideoListAdapter extends TypeAdapter<VideoList> {
        private final Gson gson;

        public VideoListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VideoList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVideoList(gson, in);
        }

        @Override
        public void write(JsonWriter out, VideoList value) throws IOException {
            ModelJsonCodec.writeVideoList(gson, out, value);
        }
    }

    /**
     * Handles User values for any Gson that has the factory registered. Reading and writing both
     * go through one pair of codec methods, so changes to the User JSON shape belong in the codec,
     * not here.
     */
    static class UserAdapter extends TypeAdapter<User> {
        private final Gson gson;

        public UserAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public User read(JsonReader in) throws IOException {
            return ModelJsonCodec.readUser(gson, in);
        }

        @Override
        public void write(JsonWriter out, User value) throws IOException {
            ModelJsonCodec.writeUser(gson, out, value);
        }
    }

    /**
     * Selected for the exact class SearchFacetCollection. The read and write paths pass the same
     * Gson instance the factory received.
     */
    static class SearchFacetCollectionAdapter extends TypeAdapter<SearchFacetCollection> {
        private final Gson gson;

        public SearchFacetCollectionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public SearchFacetCollection read(JsonReader in) throws IOException {
            return ModelJsonCodec.readSearchFacetCollection(gson, in);
        }

        @Override
        public void write(JsonWriter out, SearchFacetCollection value) throws IOException {
            ModelJsonCodec.writeSearchFacetCollection(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for InteractionCollection. Like the others it holds no per-value state,
     * so one instance serves every InteractionCollection that Gson reads or writes.
     */
    static class InteractionCollectionAdapter extends TypeAdapter<InteractionCollection> {
        private final Gson gson;

        public InteractionCollectionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public InteractionCollection read(JsonReader in) throws IOException {
            return ModelJsonCodec.readInteractionCollection(gson, in);
        }

        @Override
        public void write(JsonWriter out, InteractionCollection value) throws IOException {
            ModelJsonCodec.writeInteractionCollection(gson, out, value);
        }
    }

    /**
     * Used when Gson needs an Email adapter. The factory builds it once per Gson, and Gson reuses
     * the cached instance afterwards.
     */
    static class EmailAdapter extends TypeAdapter<Email> {
        private final Gson gson;

        public EmailAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Email read(JsonReader in) throws IOException {
            return ModelJsonCodec.readEmail(gson, in);
        }

        @Override
        public void write(JsonWriter out, Email value) throws IOException {
            ModelJsonCodec.writeEmail(gson, out, value);
        }
    }

    /**
     * Forwards PinCodeInfo reads and writes to the codec. A change to how that type is encoded
     * must be made in both codec methods to keep reading and writing consistent.
     */
    static class PinCodeInfoAdapter extends TypeAdapter<PinCodeInfo> {
        private final Gson gson;

        public PinCodeInfoAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public PinCodeInfo read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPinCodeInfo(gson, in);
        }

        @Override
        public void write(JsonWriter out, PinCodeInfo value) throws IOException {
            ModelJsonCodec.writePinCodeInfo(gson, out, value);
        }
    }

    /**
     * Chosen only for the raw class Picture, not for PictureResource or PictureCollection, which
     * have their own branches and adapters.
     */
    static class PictureAdapter extends TypeAdapter<Picture> {
        private final Gson gson;

        public PictureAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Picture read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPicture(gson, in);
        }

        @Override
        public void write(JsonWriter out, Picture value) throws IOException {
            ModelJsonCodec.writePicture(gson, out, value);
        }
    }

    /**
     * Handles Paging for the factory. Because Gson caches adapters, a Paging field in many models
     * still uses the one instance built for that Gson.
     */
    static class PagingAdapter extends TypeAdapter<Paging> {
        private final Gson gson;

        public PagingAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Paging read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPaging(gson, in);
        }

        @Override
        public void write(JsonWriter out, Paging value) throws IOException {
            ModelJsonCodec.writePaging(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for Quota, which is separate from the UploadQuota adapter further down;
     * the factory distinguishes them by class identity.
     */
    static class QuotaAdapter extends TypeAdapter<Quota> {
        private final Gson gson;

        public QuotaAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Quota read(JsonReader in) throws IOException {
            return ModelJsonCodec.readQuota(gson, in);
        }

        @Override
        public void write(JsonWriter out, Quota value) throws IOException {
            ModelJsonCodec.writeQuota(gson, out, value);
        }
    }

    /**
     * Returned for CategoryList. Individual Category values have their own adapter below.
     */
    static class CategoryListAdapter extends TypeAdapter<CategoryList> {
        private final Gson gson;

        public CategoryListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public CategoryList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readCategoryList(gson, in);
        }

        @Override
        public void write(JsonWriter out, CategoryList value) throws IOException {
            ModelJsonCodec.writeCategoryList(gson, out, value);
        }
    }

    /**
     * Serves FeedList; individual FeedItem values resolve through FeedItemAdapter whenever Gson is
     * asked for FeedItem.
     */
    static class FeedListAdapter extends TypeAdapter<FeedList> {
        private final Gson gson;

        public FeedListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public FeedList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readFeedList(gson, in);
        }

        @Override
        public void write(JsonWriter out, FeedList value) throws IOException {
            ModelJsonCodec.writeFeedList(gson, out, value);
        }
    }

    /**
     * Handles Video for the factory. A collection such as ArrayList of Video reaches this adapter
     * through Gson's collection support, one element at a time.
     */
    static class VideoAdapter extends TypeAdapter<Video> {
        private final Gson gson;

        public VideoAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Video read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVideo(gson, in);
        }

        @Override
        public void write(JsonWriter out, Video value) throws IOException {
            ModelJsonCodec.writeVideo(gson, out, value);
        }
    }

    /**
     * Forwards SearchResult to the codec; SearchResponse, SearchFacet and SearchFacetCollection
     * each have their own exact-class adapters.
     */
    static class SearchResultAdapter extends TypeAdapter<SearchResult> {
        private final Gson gson;

        public SearchResultAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public SearchResult read(JsonReader in) throws IOException {
            return ModelJsonCodec.readSearchResult(gson, in);
        }

        @Override
        public void write(JsonWriter out, SearchResult value) throws IOException {
            ModelJsonCodec.writeSearchResult(gson, out, value);
        }
    }

    /**
     * Selected only for the raw class Embed; both directions use the same stored Gson.
     */
    static class EmbedAdapter extends TypeAdapter<Embed> {
        private final Gson gson;

        public EmbedAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Embed read(JsonReader in) throws IOException {
            return ModelJsonCodec.readEmbed(gson, in);
        }

        @Override
        public void write(JsonWriter out, Embed value) throws IOException {
            ModelJsonCodec.writeEmbed(gson, out, value);
        }
    }

    /**
     * Single-value adapter for Category, used wherever Gson resolves that exact class, for example
     * the elements of a Category list.
     */
    static class CategoryAdapter extends TypeAdapter<Category> {
        private final Gson gson;

        public CategoryAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Category read(JsonReader in) throws IOException {
            return ModelJsonCodec.readCategory(gson, in);
        }

        @Override
        public void write(JsonWriter out, Category value) throws IOException {
            ModelJsonCodec.writeCategory(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for Channel; ChannelList is matched separately near the end of the
     * factory.
     */
    static class ChannelAdapter extends TypeAdapter<Channel> {
        private final Gson gson;

        public ChannelAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Channel read(JsonReader in) throws IOException {
            return ModelJsonCodec.readChannel(gson, in);
        }

        @Override
        public void write(JsonWriter out, Channel value) throws IOException {
            ModelJsonCodec.writeChannel(gson, out, value);
        }
    }

    /**
     * Handles VideoFile. Reading leaves all stream positioning to the codec method.
     */
    static class VideoFileAdapter extends TypeAdapter<VideoFile> {
        private final Gson gson;

        public VideoFileAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VideoFile read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVideoFile(gson, in);
        }

        @Override
        public void write(JsonWriter out, VideoFile value) throws IOException {
            ModelJsonCodec.writeVideoFile(gson, out, value);
        }
    }

    /**
     * Adapter for a single Interaction; InteractionCollection is a different class with its own
     * adapter.
     */
    static class InteractionAdapter extends TypeAdapter<Interaction> {
        private final Gson gson;

        public InteractionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Interaction read(JsonReader in) throws IOException {
            return ModelJsonCodec.readInteraction(gson, in);
        }

        @Override
        public void write(JsonWriter out, Interaction value) throws IOException {
            ModelJsonCodec.writeInteraction(gson, out, value);
        }
    }

    /**
     * Serves UserList for the factory. A User inside it resolves to UserAdapter only through a
     * lookup on the same Gson.
     */
    static class UserListAdapter extends TypeAdapter<UserList> {
        private final Gson gson;

        public UserListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public UserList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readUserList(gson, in);
        }

        @Override
        public void write(JsonWriter out, UserList value) throws IOException {
            ModelJsonCodec.writeUserList(gson, out, value);
        }
    }

    /**
     * Forwards Comment reads and writes; CommentList is matched separately at the end of the
     * factory.
     */
    static class CommentAdapter extends TypeAdapter<Comment> {
        private final Gson gson;

        public CommentAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Comment read(JsonReader in) throws IOException {
            return ModelJsonCodec.readComment(gson, in);
        }

        @Override
        public void write(JsonWriter out, Comment value) throws IOException {
            ModelJsonCodec.writeComment(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for Tag, created lazily the first time Gson is asked for Tag.
     */
    static class TagAdapter extends TypeAdapter<Tag> {
        private final Gson gson;

        public TagAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Tag read(JsonReader in) throws IOException {
            return ModelJsonCodec.readTag(gson, in);
        }

        @Override
        public void write(JsonWriter out, Tag value) throws IOException {
            ModelJsonCodec.writeTag(gson, out, value);
        }
    }

    /**
     * Handles UserBadge; like every adapter here its constructor only stores gson.
     */
    static class UserBadgeAdapter extends TypeAdapter<UserBadge> {
        private final Gson gson;

        public UserBadgeAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public UserBadge read(JsonReader in) throws IOException {
            return ModelJsonCodec.readUserBadge(gson, in);
        }

        @Override
        public void write(JsonWriter out, UserBadge value) throws IOException {
            ModelJsonCodec.writeUserBadge(gson, out, value);
        }
    }

    /**
     * Used for StatsCollection; the codec receives the stream and the Gson that built this
     * instance.
     */
    static class StatsCollectionAdapter extends TypeAdapter<StatsCollection> {
        private final Gson gson;

        public StatsCollectionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public StatsCollection read(JsonReader in) throws IOException {
            return ModelJsonCodec.readStatsCollection(gson, in);
        }

        @Override
        public void write(JsonWriter out, StatsCollection value) throws IOException {
            ModelJsonCodec.writeStatsCollection(gson, out, value);
        }
    }

    /**
     * Handles Play from the playback package. The factory compares against that class object, so a
     * same-named class in another package does not match.
     */
    static class PlayAdapter extends TypeAdapter<Play> {
        private final Gson gson;

        public PlayAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Play read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPlay(gson, in);
        }

        @Override
        public void write(JsonWriter out, Play value) throws IOException {
            ModelJsonCodec.writePlay(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for Space; nothing is read or written here beyond the codec call.
     */
    static class SpaceAdapter extends TypeAdapter<Space> {
        private final Gson gson;

        public SpaceAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Space read(JsonReader in) throws IOException {
            return ModelJsonCodec.readSpace(gson, in);
        }

        @Override
        public void write(JsonWriter out, Space value) throws IOException {
            ModelJsonCodec.writeSpace(gson, out, value);
        }
    }

    /**
     * Serves VimeoAccount. Gson uses this adapter only when asked for exactly that class, so a
     * subclass of VimeoAccount falls through to Gson's other factories.
     */
    static class VimeoAccountAdapter extends TypeAdapter<VimeoAccount> {
        private final Gson gson;

        public VimeoAccountAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VimeoAccount read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVimeoAccount(gson, in);
        }

        @Override
        public void write(JsonWriter out, VimeoAccount value) throws IOException {
            ModelJsonCodec.writeVimeoAccount(gson, out, value);
        }
    }

    /**
     * Handles ConnectionCollection; a single Connection uses ConnectionAdapter at the top of this
     * class.
     */
    static class ConnectionCollectionAdapter extends TypeAdapter<ConnectionCollection> {
        private final Gson gson;

        public ConnectionCollectionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public ConnectionCollection read(JsonReader in) throws IOException {
            return ModelJsonCodec.readConnectionCollection(gson, in);
        }

        @Override
        public void write(JsonWriter out, ConnectionCollection value) throws IOException {
            ModelJsonCodec.writeConnectionCollection(gson, out, value);
        }
    }

    /**
     * Forwards Recommendation to the codec with the shared Gson.
     */
    static class RecommendationAdapter extends TypeAdapter<Recommendation> {
        private final Gson gson;

        public RecommendationAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Recommendation read(JsonReader in) throws IOException {
            return ModelJsonCodec.readRecommendation(gson, in);
        }

        @Override
        public void write(JsonWriter out, Recommendation value) throws IOException {
            ModelJsonCodec.writeRecommendation(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for Website, returned by the factory only for that raw type.
     */
    static class WebsiteAdapter extends TypeAdapter<Website> {
        private final Gson gson;

        public WebsiteAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Website read(JsonReader in) throws IOException {
            return ModelJsonCodec.readWebsite(gson, in);
        }

        @Override
        public void write(JsonWriter out, Website value) throws IOException {
            ModelJsonCodec.writeWebsite(gson, out, value);
        }
    }

    /**
     * Handles Preferences; VideosPreference is a distinct class matched by its own branch.
     */
    static class PreferencesAdapter extends TypeAdapter<Preferences> {
        private final Gson gson;

        public PreferencesAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Preferences read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPreferences(gson, in);
        }

        @Override
        public void write(JsonWriter out, Preferences value) throws IOException {
            ModelJsonCodec.writePreferences(gson, out, value);
        }
    }

    /**
     * Adapter for VideoLog from the playback package, built once per Gson.
     */
    static class VideoLogAdapter extends TypeAdapter<VideoLog> {
        private final Gson gson;

        public VideoLogAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VideoLog read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVideoLog(gson, in);
        }

        @Override
        public void write(JsonWriter out, VideoLog value) throws IOException {
            ModelJsonCodec.writeVideoLog(gson, out, value);
        }
    }

    /**
     * Serves UploadQuota, kept apart from QuotaAdapter because the factory matches classes by
     * identity.
     */
    static class UploadQuotaAdapter extends TypeAdapter<UploadQuota> {
        private final Gson gson;

        public UploadQuotaAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public UploadQuota read(JsonReader in) throws IOException {
            return ModelJsonCodec.readUploadQuota(gson, in);
        }

        @Override
        public void write(JsonWriter out, UploadQuota value) throws IOException {
            ModelJsonCodec.writeUploadQuota(gson, out, value);
        }
    }

    /**
     * Handles VodList; a VodItem resolves through VodItemAdapter when Gson is asked for that
     * class.
     */
    static class VodListAdapter extends TypeAdapter<VodList> {
        private final Gson gson;

        public VodListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VodList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVodList(gson, in);
        }

        @Override
        public void write(JsonWriter out, VodList value) throws IOException {
            ModelJsonCodec.writeVodList(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for FacetOption from the search package.
     */
    static class FacetOptionAdapter extends TypeAdapter<FacetOption> {
        private final Gson gson;

        public FacetOptionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public FacetOption read(JsonReader in) throws IOException {
            return ModelJsonCodec.readFacetOption(gson, in);
        }

        @Override
        public void write(JsonWriter out, FacetOption value) throws IOException {
            ModelJsonCodec.writeFacetOption(gson, out, value);
        }
    }

    /**
     * Forwards Group values; both directions pass the stored Gson through unchanged.
     */
    static class GroupAdapter extends TypeAdapter<Group> {
        private final Gson gson;

        public GroupAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Group read(JsonReader in) throws IOException {
            return ModelJsonCodec.readGroup(gson, in);
        }

        @Override
        public void write(JsonWriter out, Group value) throws IOException {
            ModelJsonCodec.writeGroup(gson, out, value);
        }
    }

    /**
     * Handles Privacy. Any change to its JSON shape has to be made in the codec's read and write
     * methods together.
     */
    static class PrivacyAdapter extends TypeAdapter<Privacy> {
        private final Gson gson;

        public PrivacyAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Privacy read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPrivacy(gson, in);
        }

        @Override
        public void write(JsonWriter out, Privacy value) throws IOException {
            ModelJsonCodec.writePrivacy(gson, out, value);
        }
    }

    /**
     * Adapter for one SearchFacet; the collection type has its own adapter near the top.
     */
    static class SearchFacetAdapter extends TypeAdapter<SearchFacet> {
        private final Gson gson;

        public SearchFacetAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public SearchFacet read(JsonReader in) throws IOException {
            return ModelJsonCodec.readSearchFacet(gson, in);
        }

        @Override
        public void write(JsonWriter out, SearchFacet value) throws IOException {
            ModelJsonCodec.writeSearchFacet(gson, out, value);
        }
    }

    /**
     * Serves SearchResponse for the factory. Values inside it go through adapters only where a
     * lookup is made on the same Gson.
     */
    static class SearchResponseAdapter extends TypeAdapter<SearchResponse> {
        private final Gson gson;

        public SearchResponseAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public SearchResponse read(JsonReader in) throws IOException {
            return ModelJsonCodec.readSearchResponse(gson, in);
        }

        @Override
        public void write(JsonWriter out, SearchResponse value) throws IOException {
            ModelJsonCodec.writeSearchResponse(gson, out, value);
        }
    }

    /**
     * Handles VodItem itself; its nested Publish class has a separate adapter, PublishAdapter.
     */
    static class VodItemAdapter extends TypeAdapter<VodItem> {
        private final Gson gson;

        public VodItemAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VodItem read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVodItem(gson, in);
        }

        @Override
        public void write(JsonWriter out, VodItem value) throws IOException {
            ModelJsonCodec.writeVodItem(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for VideosPreference, created the first time Gson needs that type.
     */
    static class VideosPreferenceAdapter extends TypeAdapter<VideosPreference> {

        private final Gson gson;

        public VideosPreferenceAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VideosPreference read(JsonReader in) throws IOException {
            return ModelJsonCodec.readVideosPreference(gson, in);
        }

        @Override
        public void write(JsonWriter out, VideosPreference value) throws IOException {
            ModelJsonCodec.writeVideosPreference(gson, out, value);
        }
    }

    /**
     * Handles PictureResource, a class distinct from Picture and PictureCollection for the
     * factory's identity checks.
     */
    static class PictureResourceAdapter extends TypeAdapter<PictureResource> {
        private final Gson gson;

        public PictureResourceAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public PictureResource read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPictureResource(gson, in);
        }

        @Override
        public void write(JsonWriter out, PictureResource value) throws IOException {
            ModelJsonCodec.writePictureResource(gson, out, value);
        }
    }

    /**
     * Serves a single FeedItem, the element type behind FeedListAdapter's collection.
     */
    static class FeedItemAdapter extends TypeAdapter<FeedItem> {
        private final Gson gson;

        public FeedItemAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public FeedItem read(JsonReader in) throws IOException {
            return ModelJsonCodec.readFeedItem(gson, in);
        }

        @Override
        public void write(JsonWriter out, FeedItem value) throws IOException {
            ModelJsonCodec.writeFeedItem(gson, out, value);
        }
    }

    /**
     * Typed on the nested class VodItem.Publish. The factory's branch for that class is the only
     * way to reach this adapter.
     */
    static class PublishAdapter extends TypeAdapter<VodItem.Publish> {
        private final Gson gson;

        public PublishAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public VodItem.Publish read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPublish(gson, in);
        }

        @Override
        public void write(JsonWriter out, VodItem.Publish value) throws IOException {
            ModelJsonCodec.writePublish(gson, out, value);
        }
    }

    /**
     * Handles PlayProgress from the playback package; nothing beyond the codec call happens on
     * read or write.
     */
    static class PlayProgressAdapter extends TypeAdapter<PlayProgress> {
        private final Gson gson;

        public PlayProgressAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public PlayProgress read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPlayProgress(gson, in);
        }

        @Override
        public void write(JsonWriter out, PlayProgress value) throws IOException {
            ModelJsonCodec.writePlayProgress(gson, out, value);
        }
    }

    /**
     * Exact-class adapter for ChannelList; single Channel values use ChannelAdapter.
     */
    static class ChannelListAdapter extends TypeAdapter<ChannelList> {
        private final Gson gson;

        public ChannelListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public ChannelList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readChannelList(gson, in);
        }

        @Override
        public void write(JsonWriter out, ChannelList value) throws IOException {
            ModelJsonCodec.writeChannelList(gson, out, value);
        }
    }

    /**
     * Handles PictureCollection; single Picture and PictureResource values each resolve to their
     * own adapter.
     */
    static class PictureCollectionAdapter extends TypeAdapter<PictureCollection> {
        private final Gson gson;

        public PictureCollectionAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public PictureCollection read(JsonReader in) throws IOException {
            return ModelJsonCodec.readPictureCollection(gson, in);
        }

        @Override
        public void write(JsonWriter out, PictureCollection value) throws IOException {
            ModelJsonCodec.writePictureCollection(gson, out, value);
        }
    }

    /**
     * Forwards Metadata reads and writes to the codec using the stored Gson.
     */
    static class MetadataAdapter extends TypeAdapter<Metadata> {
        private final Gson gson;

        public MetadataAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Metadata read(JsonReader in) throws IOException {
            return ModelJsonCodec.readMetadata(gson, in);
        }

        @Override
        public void write(JsonWriter out, Metadata value) throws IOException {
            ModelJsonCodec.writeMetadata(gson, out, value);
        }
    }

    /**
     * Handles Drm from the playback package; chosen only when the raw type is exactly that class.
     */
    static class DrmAdapter extends TypeAdapter<Drm> {
        private final Gson gson;

        public DrmAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Drm read(JsonReader in) throws IOException {
            return ModelJsonCodec.readDrm(gson, in);
        }

        @Override
        public void write(JsonWriter out, Drm value) throws IOException {
            ModelJsonCodec.writeDrm(gson, out, value);
        }
    }

    /**
     * Matched by the last branch of the factory. Placing it last costs only extra comparisons,
     * because the branches test distinct classes and never overlap.
     */
    static class CommentListAdapter extends TypeAdapter<CommentList> {
        private final Gson gson;

        public CommentListAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public CommentList read(JsonReader in) throws IOException {
            return ModelJsonCodec.readCommentList(gson, in);
        }

        @Override
        public void write(JsonWriter out, CommentList value) throws IOException {
            ModelJsonCodec.writeCommentList(gson, out, value);
        }
    }
}
