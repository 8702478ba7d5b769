/*
 * Holds a code and name pair read from the first two cursor columns, compared and hashed by both
 * strings.
 */
package data;

import android.database.Cursor;
import android.text.TextUtils;

public final class CodeName {

    /**
     * A null cursor leaves both fields null, so EMPTY equals any instance whose code and name are
     * both null.
     */
    public static final CodeName EMPTY = new CodeName((Cursor) null);

    public String code;
    public String name;

    public CodeName(Cursor cursor) {
        if (cursor == null) return;
        code = cursor.getString(0);
        name = cursor.getString(1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof CodeName) {
            CodeName object = (CodeName) obj;
            // TextUtils.equals treats two nulls as equal, matching the 0 that hashCode uses for
            // null fields.
            return TextUtils.equals(code, object.code) && TextUtils.equals(name, object.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (code != null ? code.hashCode() : 0);
        hash = hash * 31 + (name != null ? name.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // For code "A1" and name "Box" this gives "A1. Box"; if one is null the other is returned
        // alone, and null if both are.
        if (code != null && name != null) return code + ". " + name;
        return code != null ? code : name;
    }
}
