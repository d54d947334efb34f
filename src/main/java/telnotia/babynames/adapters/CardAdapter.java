/*
 * Binds a mixed list of BabyName and OriginItem objects to card rows that show a title, subtitle,
 * thumbnail, favorite icon and, in names mode, a read/unread icon. Each view holder wires shared
 * click listeners that either open a detail screen or change favorite or read state through
 * AppUtils and NameDao, then redraw the row. Every adapter joins a static registry on construction
 * and leaves it only through unregister. refreshAll pushes a changed item to each registered
 * adapter, and in favorites mode updateItem can also remove or append rows.
 */
package telnotia.babynames.adapters;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import shared.core.model.FavoriteLevel;
import shared.core.model.Sex;
import shared.core.entities.BabyName;
import shared.core.entities.OriginItem;
import shared.core.entities.Origin;

import java.util.ArrayList;
import java.util.List;

import telnotia.babynames.R;
import telnotia.babynames.activities.BaseActivity;
import telnotia.babynames.activities.FavoritesActivity;
import telnotia.babynames.activities.NameActivity;
import telnotia.babynames.activities.NamesActivity;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.NameDao;

/**
 * A custom Adapter used to create the RecyclerView for names, origins and favorites
 * screens.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {
    /**
     * Registry read by refreshAll. Every constructor adds to it and only unregister removes from
     * it, so an adapter that is never unregistered stays here along with the activity it holds.
     */
    private static List<CardAdapter> liveAdapters = new ArrayList<>(2);

    private final BaseActivity activity;
    private final ViewMode mode;
    /**
     * Held by reference, not copied. updateItem removes, replaces and appends entries in this same
     * list, so the caller sees those changes.
     */
    private final List<Object> items;

    private View.OnClickListener rowClickListener;
    private View.OnClickListener favoriteClickListener;
    private View.OnLongClickListener favoriteLongClickListener;
    private View.OnClickListener readClickListener;

    public CardAdapter(final BaseActivity activity, final List<Object> items, final ViewMode mode) {
        this.activity = activity;
        this.mode = mode;
        this.items = items;
        // The listeners must exist before any view holder is built, because CardViewHolder's
        // constructor attaches these fields to its views.
        this.initListeners();
        CardAdapter.liveAdapters.add(this);
    }

    /**
     * Names and origins screens use stars and the favorites screen uses hearts. For example,
     * FAVORITE gives star_on on the names screen but heart_off on the favorites screen.
     * SUPER_FAVORITE gives heart_on in every mode, and null gives star_off in every mode.
     */
    private int iconForFavorite(final FavoriteLevel f) {
        if (f == null) {
            return R.drawable.star_off;
        }
        switch (f) {
            case SUPER_FAVORITE:
                return R.drawable.heart_on;
            case FAVORITE:
                if (this.mode == ViewMode.FAVORITES) {
                    return R.drawable.heart_off;
                } else {
                    return R.drawable.star_on;
                }
            case NOT_FAVORITE:
            default:
                if (this.mode == ViewMode.FAVORITES) {
                    return R.drawable.heart_off;
                } else {
                    return R.drawable.star_off;
                }
        }
    }

    private int iconForLetter(final BabyName name) {
        return name.isRead() ? R.drawable.letter_open_ltgrey : R.drawable.letter_closed;
    }

    private int thumbnailFor(final BabyName name) {
        // depending on the sex, show boy, girl or unisex image
        final Sex sex = name.getSex();
        if (sex == Sex.MALE) {
            return R.drawable.boy;
        } else if (sex == Sex.FEMALE) {
            return R.drawable.girl;
        } else {
            return R.drawable.all;
        }
    }

    /**
     * A null meaning marks a name the user created and replaces the origin list. Otherwise origin
     * names are joined with ", ", so two origins give "A, B". A null origin list gives an empty
     * subtitle.
     */
    private String originsText(final BabyName name) {
        if (name.getMeaning() == null) {
            return this.activity.getString(R.string.created_by_you);
        }

        final StringBuilder origins = new StringBuilder();
        if (name.getOrigins() != null) {
            for (final Origin origin : name.getOrigins()) {
                if (origins.length() > 0) {
                    origins.append(", ");
                }
                origins.append(origin.getName());
            }
        }
        return origins.toString();
    }

    private String subtitleFor(final OriginItem origin) {
        //noinspection ConstantConditions
        return origin.getNameCount() + " " + this.activity.getString(R.string.names);
    }

    /**
     * Items are matched by class and id, not by identity, so the instance passed in replaces the
     * stored one. Outside favorites mode, an item that is not already listed is ignored. In
     * favorites mode it is appended at the end and reported at index size - 1, but only if its
     * level passes the filter.
     */
    private void updateItem(final Object item) {
        if (this.mode == ViewMode.FAVORITES) {
            final FavoriteLevel f = this.favoriteStateOf(item);
            boolean onlySuperfavs = false;
            if (this.activity instanceof FavoritesActivity) {
                onlySuperfavs = ((FavoritesActivity) this.activity).isSuperFavOnly();
            }
            final int i = this.indexOfItem(item);
            if (i >= 0) { // name or origin was found
                // && binds tighter than ||, so a row is dropped when it is NOT_FAVORITE, or when
                // the super-favorite-only filter is on and the row is not SUPER_FAVORITE. For
                // example, with the filter on, a name going from SUPER_FAVORITE to FAVORITE is
                // removed, and the activity hears onItemRemoved before the list animation.
                if (f == FavoriteLevel.NOT_FAVORITE || onlySuperfavs && f != FavoriteLevel.SUPER_FAVORITE) {
                    this.items.remove(i);
                    if (this.activity instanceof FavoritesActivity) {
                        ((FavoritesActivity) this.activity).onItemRemoved();
                    }
                    this.notifyItemRemoved(i);
                } else { // it's still a favorite
                    this.items.set(i, item);
                    this.notifyItemChanged(i);
                }
            } else if (f != FavoriteLevel.NOT_FAVORITE && (!onlySuperfavs || f == FavoriteLevel.SUPER_FAVORITE)) {
                this.items.add(item);
                if (this.activity instanceof FavoritesActivity) {
                    ((FavoritesActivity) this.activity).onItemAdded();
                }
                this.notifyItemInserted(this.items.size() - 1);
            }
        } else {
            final int j = this.indexOfItem(item);
            if (j >= 0) {
                this.items.set(j, item);
                this.notifyItemChanged(j);
            }
        }
    }

    /**
     * On the favorites screen a tap only swaps FAVORITE and SUPER_FAVORITE, so it never yields
     * NOT_FAVORITE. Elsewhere a tap makes a non-favorite a FAVORITE and clears any favorite level,
     * including SUPER_FAVORITE.
     */
    private FavoriteLevel nextFavoriteState(final FavoriteLevel favoriteLevel) {
        if (this.mode == ViewMode.FAVORITES) {
            switch (favoriteLevel) {
                case FAVORITE:
                    return FavoriteLevel.SUPER_FAVORITE;
                case SUPER_FAVORITE:
                default:
                    return FavoriteLevel.FAVORITE;
            }
        } else {
            switch (favoriteLevel) {
                case NOT_FAVORITE:
                    return FavoriteLevel.FAVORITE;
                case FAVORITE:
                case SUPER_FAVORITE:
                default:
                    return FavoriteLevel.NOT_FAVORITE;
            }
        }
    }

    /**
     * A new DAO is built on each call, with no instance kept between toggles.
     */
    private NameDao createDao() {
        return new NameDao(this.activity);
    }

    /**
     * Returns null for any other object type.
     */
    private FavoriteLevel favoriteStateOf(final Object item) {
        if (item instanceof BabyName) {
            return ((BabyName) item).getFavorite();
        } else if (item instanceof OriginItem) {
            return ((OriginItem) item).getFavorite();
        } else {
            return null;
        }
    }

    /**
     * Refreshes any items of all live adapters with the given new item. Called when a favorite
     * changes, to refresh its icons and states.
     */
    public static void refreshAll(final Object item) {
        // Each registered adapter, including the one whose listener started the change, checks
        // whether it shows an item with the same class and id.
        for (final CardAdapter a : CardAdapter.liveAdapters) {
            a.updateItem(item);
        }
    }

    private void initListeners() {

        // click on a row = show the names/details activity
        this.rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Object tag = view.getTag();
                Intent intent;
                if (tag instanceof BabyName) {
                    final BabyName name = (BabyName) tag;
                    // Taps on a row whose name is in editing state are ignored.
                    if (name.isEditing()) {
                        return;
                    }
                    intent = new Intent(activity, NameActivity.class);
                    intent.putExtra("NAME", name);
                    // The current screen title travels with the name as PRE_TITLE.
                    intent.putExtra("PRE_TITLE", CardAdapter.this.activity.getTitle());
                } else if (tag instanceof OriginItem) {
                    final OriginItem origin = (OriginItem) tag;
                    // open the names with this origin
                    intent = new Intent(CardAdapter.this.activity, NamesActivity.class);
                    intent.putExtra("ORIGIN", origin);
                } else {
                    return; // unknown object
                }
                CardAdapter.this.activity.startActivity(intent);
            }
        };

        // click on the star or heart icon = toggles favorite
        this.favoriteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The icon itself carries no tag. findItemTag climbs the parents up to the row
                // view that onBindViewHolder tagged.
                final Object tag = AppUtils.findItemTag(view);
                if (tag instanceof BabyName) {
                    final BabyName name = (BabyName) tag;
                    // setNameFavorite also calls refreshAll, which already updates this adapter
                    // through updateItem before the notify below.
                    AppUtils.setNameFavorite(activity, name, CardAdapter.this.nextFavoriteState(name.getFavorite()));
                } else if (tag instanceof OriginItem) {
                    final OriginItem origin = (OriginItem) tag;
                    AppUtils.setOriginFavorite(CardAdapter.this.activity, origin,
                            CardAdapter.this.nextFavoriteState(origin.getFavorite()));
                }
                // Looked up with indexOf, which uses equals on the tag object, unlike the id match
                // in indexOfItem.
                CardAdapter.this.notifyItemChanged(CardAdapter.this.items.indexOf(tag));
            }
        };

        // long-click on the star or heart icon = make super-favorite
        this.favoriteLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                final Object tag = AppUtils.findItemTag(view);
                FavoriteLevel f;
                if (tag instanceof BabyName) {
                    final BabyName name = (BabyName) tag;
                    f = name.getFavorite();
                    // Returning false leaves the long press unconsumed and changes nothing.
                    if (f == FavoriteLevel.SUPER_FAVORITE) {
                        return false; // ignore, already super-fav
                    }
                    AppUtils.setNameFavorite(CardAdapter.this.activity, name, FavoriteLevel.SUPER_FAVORITE);
                } else if (tag instanceof OriginItem) {
                    final OriginItem origin = (OriginItem) tag;
                    f = origin.getFavorite();
                    if (f == FavoriteLevel.SUPER_FAVORITE) {
                        return false; // ignore, already super-fav
                    }
                    AppUtils.setOriginFavorite(CardAdapter.this.activity, origin, FavoriteLevel.SUPER_FAVORITE);
                } else {
                    return false;
                }
                // Returning true consumes the long press after the level is raised to
                // SUPER_FAVORITE.
                CardAdapter.this.notifyItemChanged(CardAdapter.this.items.indexOf(tag));
                return true;
            }
        };

        // click on the open/closed letter icon = toggles read/unread
        this.readClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Object tag = AppUtils.findItemTag(view);
                if (tag instanceof BabyName) {
                    final BabyName name = (BabyName) tag;
                    // Reading isRead picks the direction, so each tap flips the stored state.
                    if (name.isRead()) {
                        CardAdapter.this.createDao().unmarkRead(name);
                    } else {
                        CardAdapter.this.createDao().markRead(name);
                    }
                    CardAdapter.this.notifyItemChanged(CardAdapter.this.items.indexOf(name));
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the index of the given item in here, or -1 if item not found.
     */
    public int indexOfItem(final Object obj) {
        // A match needs the exact same runtime class, compared with ==, and the same getId.
        // Objects of any other class never match, so the result is -1.
        final Class<?> cls = obj.getClass();
        for (int i = 0; i < this.items.size(); i++) {
            final Object o = this.items.get(i);
            if (o.getClass() == cls) {
                if (cls == BabyName.class) {
                    if (((BabyName) o).getId() == ((BabyName) obj).getId()) {
                        return i;
                    }
                } else if (cls == OriginItem.class) {
                    if (((OriginItem) o).getId() == ((OriginItem) obj).getId()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final CardViewHolder vh, final int i) {
        // The item stored as the row tag is what every listener reads back. Origin rows leave the
        // read icon untouched, and its visibility is fixed per mode when the holder is created.
        final Object item = this.items.get(i);
        if (item instanceof BabyName) { // name
            final BabyName name = (BabyName) item;
            vh.itemView.setTag(name);
            vh.titleView.setText(name.getName());
            vh.subtitleView.setText(this.originsText(name));
            vh.thumbnail.setImageResource(this.thumbnailFor(name));
            vh.favoriteIcon.setImageResource(this.iconForFavorite(name.getFavorite()));
            vh.readIcon.setImageResource(this.iconForLetter(name));
        } else if (item instanceof OriginItem) { // origin
            final OriginItem origin = (OriginItem) item;
            vh.itemView.setTag(origin);
            vh.titleView.setText(origin.getName());
            vh.subtitleView.setText(this.subtitleFor(origin));
            vh.thumbnail.setImageResource(R.drawable.origin);
            vh.favoriteIcon.setImageResource(this.iconForFavorite(origin.getFavorite()));
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_favoritable_card, viewGroup, false);
        return new CardViewHolder(view);
    }

    /**
     * Indicates that no more updates should be performed on this adapter.
     */
    public void unregister() {
        // After this, refreshAll no longer reaches this adapter.
        CardAdapter.liveAdapters.remove(this);
    }

    /**
     * Controls how the Adapter displays the list.
     */
    public enum ViewMode {
        NAMES, ORIGINS, FAVORITES
    }

    /**
     * Inner rather than static, so it can read the adapter's listeners and mode.
     */
    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public final ImageView thumbnail;
        public final TextView titleView, subtitleView;
        public final ImageView favoriteIcon, readIcon;

        public CardViewHolder(final View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.img_thumbnail);
            this.titleView = view.findViewById(R.id.txt_title);
            this.subtitleView = view.findViewById(R.id.txt_subtitle);
            this.favoriteIcon = view.findViewById(R.id.img_favorite);
            this.readIcon = view.findViewById(R.id.img_read);

            view.setOnClickListener(CardAdapter.this.rowClickListener);
            this.favoriteIcon.setOnClickListener(CardAdapter.this.favoriteClickListener);
            this.favoriteIcon.setOnLongClickListener(CardAdapter.this.favoriteLongClickListener);
            // Only the names screen shows the read icon and its label and makes the icon
            // clickable. Other modes keep the layout's default visibility.
            if (CardAdapter.this.mode == ViewMode.NAMES) {
                this.readIcon.setVisibility(View.VISIBLE);
                view.findViewById(R.id.txt_read).setVisibility(View.VISIBLE);
                this.readIcon.setClickable(true);
                this.readIcon.setOnClickListener(CardAdapter.this.readClickListener);
            }

            // register this view so that the activity can give it a context menu
            view.setOnCreateContextMenuListener(this);
        }

        /**
         * The activity builds the menu and receives the row view, whose tag holds the bound item.
         */
        @Override
        public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
            // delegate this to the activity
            CardAdapter.this.activity.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        }
    }

}
