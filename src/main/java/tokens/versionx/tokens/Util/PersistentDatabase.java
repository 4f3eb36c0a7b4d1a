/*
 * Lazily creates one shared FirebaseDatabase and enables disk persistence before the instance is
 * handed out for other use.
 */
package tokens.versionx.tokens.Util;

import com.google.firebase.database.FirebaseDatabase;

public class PersistentDatabase {
    private static FirebaseDatabase mDatabase;
    public static FirebaseDatabase getDatabase(){

        if (mDatabase == null) {
            mDatabase= FirebaseDatabase.getInstance();
            mDatabase.setPersistenceEnabled(true);
        }

        return mDatabase;
    }
}
