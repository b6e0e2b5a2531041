// Stands in for Realm's android-adapters (io.realm.RealmRecyclerViewAdapter), which is not served
// here; it works with the in-memory Realm stand-in.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a RealmResults or RealmList. With autoUpdate, while attached to a
 * RecyclerView, it listens to a managed collection and redraws after each change (an unmanaged
 * list is shown as it is).
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final OrderedRealmCollection<T> adapterData;
    private final boolean autoUpdate;
    /**
     * Every change redraws the whole list through notifyDataSetChanged, whereas Realm's adapter
     * turns the change set into item-range insert, remove and change notifications.
     */
    private final OrderedRealmCollectionChangeListener<Object> listener = (collection, changeSet) -> notifyDataSetChanged();

    /**
     * An unmanaged collection is accepted here, whereas Realm's adapter constructor throws
     * IllegalStateException for one.
     */
    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate) listen(true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (autoUpdate) listen(false);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    /** Null past the end, so subclasses can add rows of their own (a progress row, say). */
    public T getItem(int index) {
        return isDataValid() && index < adapterData.size() ? adapterData.get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void listen(boolean on) {
        if (adapterData == null || !adapterData.isManaged()) return;
        OrderedRealmCollectionChangeListener l = listener;
        if (adapterData instanceof RealmResults) {
            if (on) ((RealmResults) adapterData).addChangeListener(l);
            else ((RealmResults) adapterData).removeChangeListener(l);
        } else if (adapterData instanceof RealmList) {
            if (on) ((RealmList) adapterData).addChangeListener(l);
            else ((RealmList) adapterData).removeChangeListener(l);
        }
    }
}
