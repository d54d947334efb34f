/*
 * Reads and writes the app's SQLite data: catalog names, user-typed custom names, origins,
 * favorites, read marks, saved list positions and string settings. Most public methods open a
 * fresh database from a new DatabaseHelper, pass it to private helpers that take the open database
 * as an argument, and close it in a finally block, so those helpers never close what they are
 * given. Names are read with one shared column layout (ID, NAME, SEX, MEANING, POPLRTY, LENGTH,
 * LEVEL, READ) decoded by readName and then filled with origins and related names. Favorite levels
 * are stored as 0 for favorite and 1 for super favorite; a missing FAVORITE row means not
 * favorite. Settings are text rows in CUSTOM_PARAMS keyed by the enum constant name.
 */
package telnotia.babynames.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import shared.core.model.Comment;
import shared.core.model.CustomName;
import shared.core.model.FavoriteLevel;
import shared.core.model.FavoriteSource;
import shared.core.model.ReadKind;
import shared.core.model.Sex;
import shared.core.entities.BabyName;
import shared.core.entities.Origin;
import shared.core.entities.OriginItem;

import java.util.ArrayList;
import java.util.List;

public class NameDao {
    /**
     * Used only to build a new DatabaseHelper on each call to openHelper.
     */
    private final Context context;

    public NameDao(Context context) {
        this.context = context;
    }

    /**
     * Counts every FAVORITE row, whether it points at a name, an origin or a custom name.
     */
    public synchronized int countFavorites() {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            Cursor cursor = rawQueryAll(database, "SELECT COUNT(ID) FROM FAVORITE");
            try {
                // COUNT returns one row even on an empty table, so the 0 fallback applies only if
                // no row comes back at all.
                return cursor.moveToNext() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    /**
     * Looks up a saved list position for this exact filter combination; returns -1 when none was
     * saved, which callers can treat as "start from the top".
     */
    public int findPosition(Sex sex, OriginItem origin, ReadKind readKind, SortOrder sortOrder, boolean returnOnlyFavorites, boolean returnOnlySuperFavorites) {
        // Must be built from the same arguments that savePosition received, or the key will not
        // match the stored row.
        String filters = positionKey(sex, origin, readKind, sortOrder, returnOnlyFavorites, returnOnlySuperFavorites);

        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            Cursor cursor = rawQueryAll(database, "SELECT POSITION FROM POSITION WHERE FILTERS = '" + filters + "'");
            try {
                return cursor.moveToNext() ? cursor.getInt(0) : -1;
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    /**
     * Saves a typed name as a favorite at the given level and returns it with its database id. The
     * lookup is case-insensitive, so "ana" and "ANA" resolve to the same row. A new name gets a
     * CUSTOM_NAME row and then a FAVORITE row. For an existing name, the stored sex and length are
     * kept and the sex argument is not used; only the favorite level changes.
     */
    public synchronized CustomName saveCustomName(String customName, Sex sex, FavoriteLevel level) {
        CustomName result;
        SQLiteDatabase database = openHelper().getWritableDatabase();
        try {
            result = findCustomName(database, customName);
            if (result == null) {
                result = new CustomName();
                result.setName(customName);
                result.setSex(sex);
                // The length is the count of UTF-16 chars in the string as typed.
                result.setLength(customName.length());

                insertCustomName(database, result);
            } else {
                FavoriteLevel atualFavorite = findLevel(database, result.getId(), FavoriteSource.CUSTOM_NAME);
                // Returning here still closes the database through the finally block.
                if (atualFavorite == level) {
                    return result;
                }

                // findLevel reports NOT_FAVORITE when no FAVORITE row matches, so a new row is
                // inserted instead of updating one that does not exist.
                if (atualFavorite == FavoriteLevel.NOT_FAVORITE) {
                    insertFavorite(database, result.getId(), FavoriteSource.CUSTOM_NAME, level);
                } else {
                    updateFavorite(database, result.getId(), FavoriteSource.CUSTOM_NAME, level);
                }
                return result;
            }

            // Reached only for a newly inserted name; this relies on insertCustomName having set
            // the generated id on the result.
            insertFavorite(database, result.getId(), FavoriteSource.CUSTOM_NAME, level);
        } finally {
            database.close();
        }
        return result;
    }

    public synchronized FavoriteLevel getFavoriteLevel(int id, FavoriteSource from) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            return findLevel(database, id, from);
        } finally {
            database.close();
        }
    }

    /**
     * Returns null when no NAME row has this id.
     */
    public synchronized BabyName findNameById(int id) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            return findName(database, id);
        } finally {
            database.close();
        }
    }

    /**
     * Returns a page of origins that have a FAVORITE row; see the private overload for the
     * ordering.
     */
    public synchronized List<OriginItem> listOriginSummaries(long limit, long offset) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            return listOriginSummaries(database, limit, offset);
        } finally {
            database.close();
        }
    }

    /**
     * Unlike the other list methods, this takes an already open database, and the caller keeps
     * ownership and must close it; listNames does that. Each non-null filter adds one condition.
     * The `and` flag decides whether the next condition starts with WHERE or AND.
     */
    public synchronized List<BabyName> queryNames(SQLiteDatabase database, Sex sex, OriginItem origin, ReadKind readKind, String custom, SortOrder sortOrder, long limit, long offset) {
        StringBuilder sql=new StringBuilder();

        sql.append("SELECT N.ID, N.NAME, N.SEX, N.MEANING, N.POPLRTY, N.LENGTH, F.LEVEL, R.ID AS READ ");
        sql.append("FROM NAME N ");
        sql.append("LEFT JOIN FAVORITE F ON F.NAME_ID = N.ID ");
        sql.append("LEFT JOIN READ R ON R.NAME_ID = N.ID ");

        // The inner join to NAME_ORIGIN is added only when filtering by origin, so unfiltered
        // queries also return names that have no origin link.
        if (origin != null) {
            sql.append("JOIN NAME_ORIGIN NO ON NO.NAME_ID = N.ID ");
        }

        boolean and = false;

        if (sex != null) {
            // Filtering by a sex also keeps unisex names.
            sql.append("WHERE N.SEX IN (").append(sex.getCode()).append(", ").append(Sex.UNISSEX.getCode()).append(") ");
            and = true;
        }

        if (origin != null) {
            sql.append(and ? "AND " : "WHERE ");
            sql.append("NO.ORIGIN_ID = ").append(origin.getId()).append(" ");
            and = true;
        }

        // READ keeps names that have a READ row. Any other ReadKind value keeps names without one.
        if (readKind != null) {
            sql.append (and ? "AND " : "WHERE ");
            sql.append ("R.ID IS ")
                    .append(readKind == ReadKind.READ ? "NOT NULL " : "NULL ");
            and = true;
        }

        // This is always the last condition, so the `and` flag is not updated afterwards.
        if (custom != null) {
            sql.append(and ? "AND " : "WHERE ");
            // The name is upper-cased, and the pattern's character classes list both cases, so
            // plain letters such as J are matched in their upper-case form.
            sql.append("(UPPER(N.NAME) REGEXP '")
                    .append(toAccentInsensitiveRegex(custom))
                    .append("')");
        }

        sql.append("ORDER BY ");
        // A null sortOrder makes this switch throw NullPointerException before any query runs.
        switch (sortOrder) {
            case NAME:
                sql.append("N.NAME COLLATE UNICODE");
                break;
            case NAME_REV:
                sql.append("N.NAME COLLATE UNICODE DESC");
                break;
            case POPULARITY:
                sql.append("N.POPLRTY, N.NAME COLLATE UNICODE");
                break;
            case POPULARITY_REV:
                sql.append("N.POPLRTY DESC, N.NAME COLLATE UNICODE DESC");
                break;
            case LENGTH:
                // Names of equal length are ordered by popularity.
                sql.append("N.LENGTH, N.POPLRTY");
                break;
            case LENGTH_REV:
                sql.append("N.LENGTH DESC, N.POPLRTY");
                break;
        }
        // Appending N.ID gives every ordering a final unique tiebreaker, so LIMIT/OFFSET pages do
        // not repeat or skip rows that share a sort value.
        sql.append(", N.ID ")
                .append("LIMIT ").append(limit)
                .append(" OFFSET ").append(offset);

        List<BabyName> result = new ArrayList<>();
        Cursor cursor = rawQueryAll(database, sql.toString());
        try {
            while (cursor.moveToNext()) {
                result.add(readName(cursor));
            }
        } finally {
            cursor.close();
        }

        // Details are loaded only after the list cursor is closed. Each name then runs two more
        // queries, one for origins and one for related names.
        for (BabyName name : result) {
            loadNameDetails(database, name);
        }

        return result;
    }

    public synchronized List<BabyName> listNames(Sex sex, OriginItem origin, ReadKind readKind, String custom, SortOrder sortOrder, long limit, long offset) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            return queryNames(database, sex, origin, readKind, custom, sortOrder, limit, offset);
        } finally {
            database.close();
        }
    }

    /**
     * Opens a database for listFavoriteNames, which mixes catalog and custom favorites in one
     * page.
     */
    public synchronized List<BabyName> listFavoriteNamesPage(Sex sex, boolean onlySuperFavorites, long limit, long offset) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {

            return listFavoriteNames(database, sex, onlySuperFavorites, limit, offset);
        } finally {
            database.close();
        }
    }

    /**
     * Opens a database for listOrigins, which lists all origins whether or not they are favorited.
     */
    public synchronized List<OriginItem> listOriginsSorted(SortField sortField, long limit, long offset) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {

            return listOrigins(database, sortField, limit, offset);
        } finally {
            database.close();
        }
    }

    /**
     * Does nothing if the level is unchanged. Otherwise it inserts a FAVORITE row when none
     * exists, or updates the existing one. levelCode maps every level except SUPER_FAVORITE to 0.
     * Deleting a favorite row is done by removeFavorite.
     */
    public synchronized void setFavoriteLevel(int id, FavoriteSource source, FavoriteLevel level) {
        SQLiteDatabase database = openHelper().getWritableDatabase();
        try {
            FavoriteLevel current = findLevel(database, id, source);
            if (current == level) {
                return;
            }

            if (current == FavoriteLevel.NOT_FAVORITE) {
                insertFavorite(database, id, source, level);
            } else {
                updateFavorite(database, id, source, level);
            }
        } finally {
            database.close();
        }
    }

    /**
     * Stores the position under the same dotted key that findPosition reads.
     */
    public void savePosition(int position, Sex sex, OriginItem origin, ReadKind readKind, SortOrder sortOrder, boolean onlyfavorites, boolean onlySuperFavorites) {
        String filters = positionKey(sex, origin, readKind, sortOrder, onlyfavorites, onlySuperFavorites);

        SQLiteDatabase database = openHelper().getWritableDatabase();
        try {
            // REPLACE inserts the row, removing first any existing row that conflicts on a unique
            // column, in one statement.
            database.execSQL("REPLACE INTO POSITION (FILTERS, POSITION) VALUES (?, ?)",
                             new Object[]{filters, position});
        } finally {
            database.close();
        }
    }

    public void setFirstAppStart(long firstAppStart) {
        setParam(ParamKey.FIRST_APP_START, Long.toString(firstAppStart));
    }

    public void setCommentGooglePlay(Comment commentGooglePlay) {
        setParam(ParamKey.COMMENT_GOOGLE_PLAY, commentGooglePlay.getValue());
    }

    public void setLastReadKind(ReadKind lastReadKind) {
        // A null kind is stored as 0. getLastReadKind reads that 0 back and passes it to
        // ReadKind.fromCode.
        setLongParam(ParamKey.LAST_READ_KIND, lastReadKind == null?0:lastReadKind.getCode());
    }

    public void setLastFavoriteSex(Sex favoriteSex) {
        setLongParam(ParamKey.LAST_FAVORITE_SEX, favoriteSex == null?0:favoriteSex.getCode());
    }

    /**
     * The in-memory flag is set before touching the database. The insert is skipped when a READ
     * row already exists, so a name gets at most one READ row through this method.
     */
    public synchronized void markRead(BabyName babyName) {
        babyName.setRead(true);
        SQLiteDatabase database = openHelper().getWritableDatabase();
        try {
            if (isRead(database, babyName.getId(), true)) {
                return;
            }

            database.execSQL("INSERT INTO READ (NAME_ID) VALUES (" + babyName.getId() + ")");
        } finally {
            database.close();
        }
    }

    public void setLastOrder(SortOrder sortOrder) {
        setLongParam(ParamKey.LAST_ORDER, sortOrder.getCode());
    }

    /**
     * Always overwrites the last start time. The first start time is written only while it still
     * reads as 0, which is also the value returned when the row is missing or cannot be parsed.
     */
    public void recordAppStart(boolean override) {
        long now = System.currentTimeMillis();
        setLastAppStart(now);
        if (getFirstAppStart() == 0) {
            setFirstAppStart(now);
        }
    }

    public Comment getCommentGooglePlay() {
        // With no stored row, DIDNT_COMMENT's value is used and converted back to a Comment.
        return Comment.fromValue(getParamOr(ParamKey.COMMENT_GOOGLE_PLAY, Comment.DIDNT_COMMENT.getValue()));
    }

    /**
     * For custom names, deleteFavorite also removes the CUSTOM_NAME row itself.
     */
    public synchronized void removeFavorite(int id, FavoriteSource source) {
        SQLiteDatabase database = openHelper().getWritableDatabase();
        try {
            deleteFavorite(database, id, source);
        } finally {
            database.close();
        }
    }

    public void setLastAdClick(long lastAdClick) {
        setParam(ParamKey.LAST_AD_CLICK, Long.toString(lastAdClick));
    }

    public void setLastSex(Sex sex) {
        setLongParam(ParamKey.LAST_SEX, sex == null ? 0 : sex.getCode());
    }

    /**
     * Mirrors markRead. The flag is cleared first, and the delete runs only if a READ row exists.
     */
    public synchronized void unmarkRead(BabyName babyName) {
        babyName.setRead(false);
        SQLiteDatabase database = openHelper().getWritableDatabase();
        try {
            if (! isRead(database, babyName.getId(), true)) {
                return;
            }

            database.execSQL("DELETE FROM READ WHERE NAME_ID = " + babyName.getId());
        } finally {
            database.close();
        }
    }

    public void setLastOnlySuperFav(boolean lastOnlySuperFav) {
        setBoolParam(ParamKey.LAST_ONLY_SUPERFAV, lastOnlySuperFav);
    }

    public long getFirstAppStart() {
        return readLongParam(ParamKey.FIRST_APP_START, 0);
    }

    public void setLastAdLoad(long lastAdLoad) {
        setParam(ParamKey.LAST_AD_LOAD, Long.toString(lastAdLoad));
    }

    public long getLastAdClick() {
        return readLongParam(ParamKey.LAST_AD_CLICK, 0);
    }

    public void setLastAppStart(long lastAppStart) {
        setParam(ParamKey.LAST_APP_START, Long.toString(lastAppStart));
    }

    public long getLastAdLoad() {
        return readLongParam(ParamKey.LAST_AD_LOAD, 0);
    }

    public void setLastInterAd(long lastInterAd) {
        setParam(ParamKey.LAST_INTER_AD, Long.toString(lastInterAd));
    }

    public long getLastAppStart() {
        return readLongParam(ParamKey.LAST_APP_START, 0);
    }

    public void setCommentGooglePlayMillis(long commentGooglePlayMillis) {
        setParam(ParamKey.COMMENT_GOOGLE_PLAY_MILLIS, Long.toString(commentGooglePlayMillis));
    }

    public Sex getLastFavoriteSex() {
        // Defaults to the unisex code when nothing is stored.
        return Sex.fromCode((int) readLongParam(ParamKey.LAST_FAVORITE_SEX, Sex.UNISSEX.getCode()));
    }

    public void setQtdNamesLoaded(long qtdNamesLoaded) {
        setParam(ParamKey.QTD_NAMES_LOADED, Long.toString(qtdNamesLoaded));
    }

    public long getLastInterAd() {
        return readLongParam(ParamKey.LAST_INTER_AD, 0);
    }

    public boolean isLastOnlySuperFav() {
        return getBoolParam(ParamKey.LAST_ONLY_SUPERFAV, false);
    }

    public SortOrder getLastOrder() {
        // Defaults to POPULARITY ordering when nothing is stored.
        return SortOrder.fromCode((int) readLongParam(ParamKey.LAST_ORDER, SortOrder.POPULARITY.getCode()));
    }

    public ReadKind getLastReadKind() {
        return ReadKind.fromCode((int) readLongParam(ParamKey.LAST_READ_KIND, 0));
    }

    public Sex getLastSex() {
        return Sex.fromCode((int) readLongParam(ParamKey.LAST_SEX, 0));
    }

    public long getCommentGooglePlayMillis() {
        // Unlike readLongParam, a stored value that is not a number is not caught here, so
        // Long.parseLong throws NumberFormatException to the caller.
        return Long.parseLong(getParamOr(ParamKey.COMMENT_GOOGLE_PLAY_MILLIS, "0"));
    }

    /**
     * A value that cannot be parsed is logged through its stack trace and counted as 0.
     */
    public int getQtdAdClicks() {
        try {
            return Integer.parseInt(getParamOr(ParamKey.QTD_AD_CLICKS, "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getQtdNamesLoaded() {
        return readLongParam(ParamKey.QTD_NAMES_LOADED, 0);
    }

    public void incrementAdClicks() {
        // Stored as decimal text. For example, a stored "4" becomes "5". A missing or unparsable
        // value reads as 0, so the count starts again at 1.
        setParam(ParamKey.QTD_AD_CLICKS, Integer.toString(getQtdAdClicks() + 1));
    }

    /**
     * Returns the new count. The first call on an empty table stores and returns 1.
     */
    public long incrementNamesLoaded() {
        long qtd = getQtdNamesLoaded() + 1;
        setQtdNamesLoaded(qtd);
        return qtd;
    }

    // private
    private DatabaseHelper openHelper() {
        // Creates a new helper on every call. Each caller closes the database it obtains from the
        // helper.
        return new DatabaseHelper(context);
    }

    private static final Cursor rawQuery(SQLiteDatabase database, String sql, int arg) {
        // Binds a single int as the only "?" argument, in text form.
        return database.rawQuery(sql, new String[]{String.valueOf(arg)});
    }

    /**
     * Converts each argument with toString for binding, so a null argument throws
     * NullPointerException.
     */
    private static final Cursor rawQuery(SQLiteDatabase database, String sql, Object... args) {
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = args[i].toString();
        }
        return database.rawQuery(sql, selectionArgs);
    }

    private static final Cursor rawQueryAll(SQLiteDatabase database, String sql) {
        // Runs a statement with no "?" placeholders; all values are already in the SQL text.
        return database.rawQuery(sql, new String[0]);
    }

    /**
     * Uses the same column layout as queryNames so that readName can decode the row. Only the
     * first row is used when the joins return several rows. Origins and related names are loaded
     * only if a name was found.
     */
    private BabyName findName(SQLiteDatabase database, long id) {
        BabyName result;
        String sql = "SELECT N.ID, N.NAME, N.SEX, N.MEANING, N.POPLRTY, N.LENGTH, F.LEVEL, R.ID AS READ " +
                "FROM NAME N " +
                "LEFT JOIN FAVORITE F ON F.NAME_ID = N.ID " +
                "LEFT JOIN READ R ON R.NAME_ID = N.ID " +
                "WHERE N.ID = " + id;
        Cursor cursor = rawQueryAll(database, sql);
        try {
            result = cursor.moveToNext() ? readName(cursor) : null;
        } finally {
            cursor.close();
        }

        if (result != null) {
            loadNameDetails(database, result);
        }

        return result;
    }

    private CustomName findCustomName(SQLiteDatabase database, String customName) {
        // The match is case-insensitive because both sides are upper-cased. The Java side uses
        // String.toUpperCase with the default locale.
        String sql = "SELECT ID, NAME, SEX, LENGTH " +
                     "FROM CUSTOM_NAME " +
                     "WHERE UPPER(NAME) = ?";
        Cursor cursor = rawQuery(database, sql, customName.toUpperCase());
        try {
            return cursor.moveToNext() ? readCustomName(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inverse of levelCode: 0 is FAVORITE and 1 is SUPER_FAVORITE. No row, or any other stored
     * number, gives NOT_FAVORITE.
     */
    private FavoriteLevel findLevel(SQLiteDatabase database, int id, FavoriteSource from) {
        String sql = "SELECT LEVEL FROM FAVORITE WHERE " + columnFor(from) + " = " + id;
        Cursor cursor = rawQueryAll(database, sql);
        try {
            if (cursor.moveToNext()) {
                int level = cursor.getInt(0);
                if (level == 0) {
                    return FavoriteLevel.FAVORITE;
                } else if (level == 1) {
                    return FavoriteLevel.SUPER_FAVORITE;
                }
            }
            return FavoriteLevel.NOT_FAVORITE;
        } finally {
            cursor.close();
        }
    }

    private List<OriginItem> listOriginSummaries(SQLiteDatabase database, long limit, long offset) {
        // The query starts from FAVORITE with an inner join, so only favorited origins appear.
        // Ordering by LEVEL DESC puts super favorites (1) before favorites (0), then sorts by name
        // and uses the id as a tiebreaker for paging. QTT counts the NAME_ORIGIN links of each
        // origin.
        String sql = "SELECT O.ID, O.NAME, F.LEVEL, R.ID AS READ, " +
                "(SELECT COUNT(NO.ID) FROM NAME_ORIGIN NO WHERE NO.ORIGIN_ID = O.ID) AS QTT " +
                "FROM FAVORITE F " +
                "JOIN ORIGIN O ON O.ID = F.ORIGIN_ID " +
                "LEFT JOIN READ R ON R.ORIGIN_ID = O.ID " +
                "ORDER BY F.LEVEL DESC, O.NAME COLLATE UNICODE, O.ID " +
                "LIMIT " + limit + " OFFSET " + offset;

        Cursor cursor = rawQueryAll(database, sql);
        try {
            List<OriginItem> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                result.add(readOriginSummary(cursor));
            }

            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns catalog favorites and custom-name favorites in one page. The custom rows are shaped
     * to fit readName's column layout. Only catalog rows, identified by a non-null meaning, get
     * origins and related names loaded.
     */
    private List<BabyName> listFavoriteNames(SQLiteDatabase database, Sex sex, boolean onlySuperFavorites, long limit, long offset) {
        StringBuilder where = new StringBuilder();

        // A null sex keeps only unisex names. UNISSEX adds no sex filter at all. Any other sex
        // keeps that sex plus unisex.
        if (sex == null) {
            where.append("N.SEX = ").append(Sex.UNISSEX.getCode()).append(" ");
        } else if (sex != Sex.UNISSEX) {
            where.append("N.SEX IN (").append(sex.getCode()).append(",").append(Sex.UNISSEX.getCode()).append(") ");
        }
        // Super favorites are stored with LEVEL 1.
        if (onlySuperFavorites) {
            if (where.length() > 0) {
                where.append("AND ");
            }

            where.append("F.LEVEL = 1 ");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT N.ID, N.NAME, N.SEX, N.MEANING, N.POPLRTY, N.LENGTH, F.LEVEL, R.ID AS READ ");
        sql.append("FROM FAVORITE F ");
        sql.append("JOIN NAME N ON N.ID = F.NAME_ID ");
        sql.append("LEFT JOIN READ R ON R.NAME_ID = N.ID ");
        if (where.length() > 0) {
            sql.append("WHERE ").append(where.toString());
        }

        // UNION ALL keeps every row from both selects without removing duplicates. Ids come from
        // two different tables, so the same id number can appear twice.
        sql.append("UNION ALL ");

        // MEANING and POPLRTY are NULL for custom names. READ is the constant 1, so readName
        // always marks custom names as read.
        sql.append("SELECT CN.ID, CN.NAME, CN.SEX, NULL AS MEANING, NULL AS POPLRTY, CN.LENGTH, F.LEVEL, 1 AS READ ");
        sql.append("FROM FAVORITE F ");
        sql.append("JOIN CUSTOM_NAME CN ON CN.ID = F.CUSTOM_NAME_ID ");
        if (where.length() > 0) {
            // Reuses the same conditions for the custom-name select by renaming the "N." prefix.
            // For example, "N.SEX IN (a,b) AND F.LEVEL = 1 " becomes "CN.SEX IN (a,b) AND F.LEVEL
            // = 1 ".
            sql.append("WHERE ").append(where.toString().replaceAll("N\\.", "CN."));
        }

        // A compound SELECT is ordered by result-column positions: 3 is SEX, 7 is LEVEL (super
        // first), 2 is NAME and 1 is ID as the final tiebreaker.
        sql.append("ORDER BY 3, 7 DESC, 2 COLLATE UNICODE, 1 ");
        sql.append("LIMIT ").append(limit).append(" OFFSET ").append(offset);

        List<BabyName> result;

        Cursor cursor = rawQueryAll(database, sql.toString());
        try {
            result = new ArrayList<>();

            while (cursor.moveToNext()) {
                result.add(readName(cursor));
            }

            for (BabyName babyName : result) {
                // A null meaning marks a custom-name row, which has no origin or related-name
                // links. A catalog name whose meaning is NULL is skipped too.
                if (babyName.getMeaning() != null) {
                    loadNameDetails(database, babyName);
                }
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Lists every origin. The left joins leave LEVEL and READ as NULL for origins that are neither
     * favorited nor read. POPULARITY sorts by the number of linked names, smallest first. A null
     * sortField throws NullPointerException from the switch.
     */
    private List<OriginItem> listOrigins(SQLiteDatabase database, SortField sortField, long limit, long offset) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT O.ID, O.NAME, F.LEVEL, R.ID AS READ, ");
        sql.append("(SELECT COUNT(NO.ID) FROM NAME_ORIGIN NO WHERE NO.ORIGIN_ID = O.ID) AS QTT ");
        sql.append("FROM ORIGIN O ");
        sql.append("LEFT JOIN FAVORITE F ON F.ORIGIN_ID = O.ID ");
        sql.append("LEFT JOIN READ R ON R.ORIGIN_ID = O.ID ");

        sql.append("ORDER BY ");
        switch (sortField) {
            case NAME:
                sql.append("O.NAME COLLATE UNICODE, ");
                break;
            case POPULARITY:
                sql.append("QTT, ");
                break;
        }
        // O.ID ends every ordering so that pages stay stable.
        sql.append("O.ID ");
        sql.append("LIMIT ").append(limit).append(" OFFSET ").append(offset);

        Cursor cursor = rawQueryAll(database, sql.toString());
        try {
            List<OriginItem> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                result.add(readOriginSummary(cursor));
            }

            return result;
        } finally {
            cursor.close();
        }
    }

    private void insertFavorite(SQLiteDatabase database, int id, FavoriteSource from, FavoriteLevel level) {
        ContentValues values = new ContentValues();
        values.put(columnFor(from), id);
        values.put("LEVEL", levelCode(level));
        // The id goes into the column that matches the source. insertOrThrow raises SQLException
        // instead of returning -1 when the insert fails.
        database.insertOrThrow("FAVORITE", null, values);
    }

    private void insertCustomName(SQLiteDatabase database, CustomName name) {
        ContentValues values = new ContentValues();
        values.put("NAME", name.getName());
        values.put("SEX", name.getSex().getCode());
        values.put("LENGTH", name.getLength());
        // The row id returned by the insert becomes the custom name's id, narrowed to int.
        name.setId((int) database.insertOrThrow("CUSTOM_NAME", null, values));
    }

    /**
     * Must run on an open database. Each call issues two queries.
     */
    private void loadNameDetails(SQLiteDatabase database, BabyName name) {
        loadOrigins(database, name);
        loadRelatedNames(database, name);
    }

    private void loadOrigins(SQLiteDatabase database, BabyName name) {
        // Origins keep the order in which their NAME_ORIGIN links were stored.
        String sql = "SELECT O.ID, O.NAME FROM NAME_ORIGIN NO JOIN ORIGIN O ON O.ID = NO.ORIGIN_ID WHERE NO.NAME_ID = " + name.getId() + " ORDER BY NO.ID ";
        Cursor cursor = rawQueryAll(database, sql);
        try {
            List<Origin> origins = new ArrayList<>();
            while (cursor.moveToNext()) {
                Origin origin = new Origin();
                origin.setId(cursor.getInt(0));
                origin.setName(cursor.getString(1));
                origins.add(origin);
            }

            name.setOrigins(origins.toArray(new Origin[origins.size()]));
        } finally {
            cursor.close();
        }
    }

    private void loadRelatedNames(SQLiteDatabase database, BabyName name) {
        // Related names are returned as Origin objects carrying id, name and sex, ordered by name.
        String sql = "SELECT N.ID, N.NAME, N.SEX FROM RELATED_NAME RN JOIN NAME N ON N.ID = RN.RELATED_ID WHERE RN.NAME_ID = " + name.getId() + " ORDER BY N.NAME ";
        Cursor cursor = rawQueryAll(database, sql);
        try {
            List<Origin> relatedNames = new ArrayList<>();
            while (cursor.moveToNext()) {
                Origin relatedName = new Origin();
                relatedName.setId(cursor.getInt(0));
                relatedName.setName(cursor.getString(1));
                relatedName.setSex(Sex.fromCode(cursor.getInt(2)));
                relatedNames.add(relatedName);
            }

            name.setRelatedNames(relatedNames.toArray(new Origin[relatedNames.size()]));
        } finally {
            cursor.close();
        }
    }

    /**
     * isName chooses between the name and origin columns of READ. Every caller in this class
     * passes true.
     */
    private boolean isRead(SQLiteDatabase database, int id, boolean isName) {
        Cursor cursor = rawQuery(database, "SELECT ID FROM READ WHERE " + (isName ? "NAME_ID" : "ORIGIN_ID") + " = ?", id);
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    private void updateFavorite(SQLiteDatabase database, int id, FavoriteSource from, FavoriteLevel level) {
        // Updates every FAVORITE row that points at this id in the source's column.
        database.execSQL("UPDATE FAVORITE SET LEVEL = " + levelCode(level) + " WHERE " + columnFor(from) + " = " + id);
    }

    private void deleteFavorite(SQLiteDatabase database, int id, FavoriteSource from) {
        database.execSQL("DELETE FROM FAVORITE WHERE " + columnFor(from) + " = " + id);

        if (from == FavoriteSource.CUSTOM_NAME) {
            // A custom name exists only as a favorite, so removing the favorite deletes the name
            // as well. saveCustomName will create it again with a new id.
            database.execSQL("DELETE FROM CUSTOM_NAME WHERE ID = " + id);
        }
    }

    /**
     * Joins the filter codes with dots, using 0 for any null filter and 1/0 for the flags. For
     * example, no sex, origin, read kind or order, with only favorites set, gives "0.0.0.0.1.0".
     */
    private String positionKey(Sex sex, OriginItem origin, ReadKind readKind, SortOrder sortOrder, boolean onlyfavorites, boolean onlySuperFavorites) {
        return new StringBuilder().append(sex == null?0:sex.getCode()).append(".")
                                  .append(origin == null?0:origin.getId()).append(".")
                                  .append(readKind == null?0:readKind.getCode()).append(".")
                                  .append(sortOrder == null ? 0 : sortOrder.getCode()).append(".")
                                  .append(onlyfavorites ? "1" : "0").append(".")
                                  .append(onlySuperFavorites ? "1" : "0")
                                  .toString();
    }

    /**
     * Expects the shared column order: 0 ID, 1 NAME, 2 SEX, 3 MEANING, 4 POPLRTY, 5 LENGTH, 6
     * LEVEL, 7 READ.
     */
    private BabyName readName(Cursor cursor) {
        BabyName result = new BabyName();
        result.setId(cursor.getInt(0));
        result.setName(cursor.getString(1));
        result.setSex(Sex.fromCode(cursor.getInt(2)));
        result.setMeaning(cursor.getString(3));
        result.setPopularity(cursor.getInt(4));
        result.setLength(cursor.getInt(5));

        // A NULL LEVEL comes from a missing FAVORITE row in a LEFT JOIN. A LEVEL of 1 is super
        // favorite, and any other value is favorite.
        FavoriteLevel level = cursor.isNull(6) ? FavoriteLevel.NOT_FAVORITE : (cursor.getInt(6) == 1 ? FavoriteLevel.SUPER_FAVORITE : FavoriteLevel.FAVORITE);
        result.setFavorite(level);
        // The READ column holds a READ row id, or the constant 1 for custom names, so any non-NULL
        // value means read.
        result.setRead(! cursor.isNull(7));
        return result;
    }

    private CustomName readCustomName(Cursor cursor) {
        CustomName result = new CustomName();
        result.setId(cursor.getInt(0));
        result.setName(cursor.getString(1));
        result.setSex(Sex.fromCode(cursor.getInt(2)));
        result.setLength(cursor.getInt(3));
        return result;
    }

    /**
     * Expects columns in the order ID, NAME, LEVEL, READ, QTT, as produced by both origin list
     * queries.
     */
    private OriginItem readOriginSummary(Cursor cursor) {
        OriginItem origin = new OriginItem();
        origin.setId(cursor.getInt(0));
        origin.setName(cursor.getString(1));
        origin.setFavorite(cursor.isNull(2) ? FavoriteLevel.NOT_FAVORITE : (cursor.getInt(2) == 1 ? FavoriteLevel.SUPER_FAVORITE : FavoriteLevel.FAVORITE));
        origin.setRead(! cursor.isNull(3));
        origin.setNameCount(cursor.getInt(4));
        return origin;
    }

    private String columnFor (FavoriteSource from) {
        // A null source throws NullPointerException here. A source not listed returns null.
        switch (from) {
            case ORIGIN:
                return "ORIGIN_ID";
            case NAME:
                return "NAME_ID";
            case CUSTOM_NAME:
                return "CUSTOM_NAME_ID";
        }
        return null;
    }

    private int levelCode(FavoriteLevel level) {
        // Any level other than SUPER_FAVORITE is stored as 0, including NOT_FAVORITE.
        return level == FavoriteLevel.SUPER_FAVORITE ? 1 : 0;
    }

    private String getParamOr(ParamKey key, String defaultValue) {
        String result = getParam(key);
        return result == null ? defaultValue : result;
    }

    private long readLongParam(ParamKey key, long defaultValue) {
        try {
            // The default goes through the same parse as stored text. A stored value that is not a
            // number is logged, and the default is returned.
            return Long.parseLong(getParamOr(key, Long.toString(defaultValue)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    private boolean getBoolParam(ParamKey key, boolean defaultValue) {
        // Stored as 1 or 0 by setBoolParam; any non-zero number reads as true.
        long result = readLongParam(key, defaultValue ? 1 : 0);
        return result != 0;
    }

    /**
     * Opens and closes its own database. Returns null when the key has no row, which getParamOr
     * turns into its default.
     */
    private String getParam(ParamKey key) {
        SQLiteDatabase database = openHelper().getReadableDatabase();
        try {
            Cursor cursor = rawQuery(database, "SELECT VALUE FROM CUSTOM_PARAMS WHERE NAME = ?", key.name());
            try {
                return cursor.moveToNext() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    private void setLongParam(ParamKey key, long value) {
        setParam(key, Long.toString(value));
    }

    private void setBoolParam(ParamKey key, boolean value) {
        setLongParam(key, value ? 1 : 0);
    }

    private void setParam(ParamKey key, String value) {
        // The lock covers both the read of the current value and the write, so other synchronized
        // methods on this instance cannot run between them.
        synchronized (this) {
            String current = getParam(key);

            // Nothing is written when AppUtils.equalsNullSafe reports the stored and new values
            // equal. getParam has already closed its database before the writable one is opened.
            if (!AppUtils.equalsNullSafe(current, value)) {
                SQLiteDatabase database = openHelper().getWritableDatabase();

                try {
                    // Only an enum constant name is placed inside the quoted literal.
                    String whereClause = "NAME = '" + key.name() + "'";

                    // A null value deletes the setting, so later reads fall back to their
                    // defaults.
                    if (value == null) {
                        database.execSQL("DELETE FROM CUSTOM_PARAMS WHERE " + whereClause);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("VALUE", value);
                        values.put("NAME", key.name());

                        if (current == null) {
                            // Inserts only when getParam found no row. Otherwise the existing row
                            // is updated in place.
                            database.insert("CUSTOM_PARAMS", null, values);
                        } else {
                            database.update("CUSTOM_PARAMS", values, whereClause, null);
                        }
                    }
                } finally {
                    database.close();
                }
            }
        }
    }

    /**
     * Turns a search text into an anchored pattern for the REGEXP test in queryNames. Listed
     * punctuation is stripped, each accent-sensitive letter becomes a class of its accented and
     * case variants, and '*' becomes ".*". The trailing ".*$" makes it a prefix match. For
     * example, "jo*e" gives "^J[OÓÔÕoóôõ].*[EÉÊeéê].*$".
     */
    private String toAccentInsensitiveRegex(String custom) {
        // The single and double quote are in this list, so neither can survive into the quoted SQL
        // literal. '*' is not in the list, so it reaches the switch as a wildcard.
        String forbidden = "[].,?-+#^$@!|()&%:<>/\\{}=\"'";
        for (int i = 0; i < forbidden.length(); i++) {
            custom = custom.replace(String.valueOf(forbidden.charAt(i)), "");
        }

        // Sized for the longest expansion, about ten chars per input char.
        StringBuilder result = new StringBuilder(custom.length() * 10);
        result.append("^");
        for (int i = 0; i < custom.length(); i++) {
            char character = Character.toUpperCase(custom.charAt(i));

            String alternatives;
            switch (character) {
                case 'A':
                case 'Á':
                case 'Â':
                case 'Ã':
                    alternatives = "[AÁÂÃaáâã]";
                    break;

                case 'E':
                case 'É':
                case 'Ê':
                    alternatives = "[EÉÊeéê]";
                    break;
                case 'I':
                case 'Í':
                    alternatives = "[IÍií]";
                    break;
                case 'O':
                case 'Ó':
                case 'Ô':
                case 'Õ':
                    alternatives = "[OÓÔÕoóôõ]";
                    break;

                case 'U':
                case 'Ú':
                    alternatives = "[UÚuú]";
                    break;

                // A plain C also matches Ç, but a typed Ç (case below) matches only the cedilla
                // forms.
                case 'C':
                    alternatives = "[CÇcç]";
                    break;
                case 'Ç':
                    alternatives = "[Çç]";
                    break;

                case '*':
                    alternatives = ".*";
                    break;

                // Other characters are appended in upper case and compared against UPPER(N.NAME).
                default:
                    alternatives = null;
            }

            result.append(alternatives == null ? character : alternatives);
        }

        result.append(".*$");
        return result.toString();
    }
}
