/*
 * Accumulates the table, AND-joined where clauses with their arguments, and a column map, then
 * query passes all of them to SQLiteDatabase.query in one call. Arguments are kept in the order
 * the clauses were added, so each placeholder lines up with its argument.
 */
package by.dalviria.dayaz.android.common.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a query step by step: the table (or join), where clauses that are joined with AND, and
 * projected columns pinned to one table of a join. Every builder method returns this.
 */
public class SelectionBuilder {

    private String table;
    /**
     * Bare column name to its "table.column AS column" form, used by mapColumns.
     */
    private final Map<String, String> projectionMap = new HashMap<String, String>();
    private final StringBuilder selection = new StringBuilder();
    /**
     * Example: where("a = ?", "1") then where("b = ?", "2") gives "(a = ?) AND (b = ?)" with
     * arguments "1", "2".
     */
    private final List<String> selectionArgs = new ArrayList<String>();

    /**
     * Sets the FROM part: a table name or a join expression.
     */
    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * Adds a clause, in parentheses, to the where clauses built so far, and appends its arguments
     * to the argument list. An empty or null selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Parentheses keep an OR inside one clause from binding across the AND, so "x OR y" stays
        // one condition.
        this.selection.append('(').append(selection).append(')');
        // Arguments are added only when the clause text is not empty, so an empty clause's
        // arguments are dropped.
        if (selectionArgs != null) {
            Collections.addAll(this.selectionArgs, selectionArgs);
        }

        return this;
    }

    /**
     * A projected column with this bare name is read from the given table, and keeps its bare
     * name in the cursor ("table.column AS column").
     */
    public SelectionBuilder mapToTable(String column, String table) {
        // Example: mapToTable("_id", "items") maps "_id" to "items._id AS _id"; a later call for
        // the same column replaces the mapping.
        projectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy,
            String limit) {
        // State is read, not reset, so the same builder can run the query again with the same
        // clauses.
        return db.query(table, mapColumns(columns), getSelection(), getSelectionArgs(), groupBy, having, orderBy,
                limit);
    }

    /**
     * Returns a copy of the projection with mapped columns replaced; null stays null (all columns).
     */
    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = projectionMap.get(columns[i]);
            // Columns with no mapping pass through unchanged, in their original order.
            mapped[i] = target != null ? target : columns[i];
        }
        return mapped;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

}
