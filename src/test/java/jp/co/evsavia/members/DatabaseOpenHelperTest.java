/*
 * Checks that a fresh install and an upgrade from each older stored version end with the same
 * tables. The reference schema comes from a fresh helper. Then, for versions 1 to 5, each pass
 * rebuilds a database by calling the helper's private updateDbVersionN steps up to that version
 * through reflection and stamps that version. It then opens the file through the helper, whose own
 * upgrade must reach the identical sorted CREATE text.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.evsavia.members.db.DatabaseOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest extends AppTestBase {

    @Test
    public void freshInstallAndUpgradeFromEachVersionEndWithSameSchema() {
        DatabaseOpenHelper fresh = new DatabaseOpenHelper(app);
        String schema = schema(fresh.getWritableDatabase());
        fresh.close();
        // Each table adds one newline-ended line, so nine lines means nine t_ tables, provided no
        // CREATE text itself spans lines.
        assertEquals(9, schema.split("\n").length);
        assertTrue(schema.contains("brand_ids") && schema.contains("purchase_item_cd") && schema.contains("mypage_non_disp_flg"));

        for (int version = 1; version < 6; version++) {
            // Deleting first makes each pass start from an empty masterdata file, so tables from
            // the fresh run or an earlier pass cannot carry over; the loop relies on the helper
            // opening this same file name.
            app.deleteDatabase("masterdata");
            SQLiteDatabase old = app.openOrCreateDatabase("masterdata", 0, null);
            DatabaseOpenHelper helper = new DatabaseOpenHelper(app);
            for (int step = 1; step <= version; step++) {
                // Steps run in order from 1 up to the target on the raw database, not the helper's
                // own; for example, version 3 runs updateDbVersion1, then 2, then 3.
                ReflectionHelpers.callInstanceMethod(helper, "updateDbVersion" + step, ClassParameter.from(SQLiteDatabase.class, old));
            }
            // The stored version is what SQLiteOpenHelper compares with its own version when the
            // helper next opens the file. Closing the file here lets the helper open it afresh.
            old.setVersion(version);
            old.close();
            assertEquals("from version " + version, schema, schema(helper.getWritableDatabase()));
            helper.close();
        }
    }

    private static String schema(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // In LIKE the underscore matches any one character, so 't_%' selects names of two or more
        // characters starting with t. Ordering by name makes the text independent of creation
        // order.
        try (Cursor c = db.rawQuery("select sql from sqlite_master where type = 'table' and name like 't_%' order by name", null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append('\n');
            }
        }
        return sb.toString();
    }
}
