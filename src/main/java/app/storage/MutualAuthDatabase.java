/*
 * Holds mutual-authentication certificate and CSR settings in its own Android SQLite file, apart
 * from the SQLCipher connection used by the group and key stores. The single process-wide instance
 * must receive a Context through init before any read, write or clear, since all of them use the
 * database it opens. saveMutualAuthData writes a 26-string array as one new row. getMutualAuthData
 * reads the first returned row back by column position into a CertificateSubject.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import app.context.AppPreferences;
import app.core.CertificateSubject;
import app.config.ServerUrls;
import app.crash.SipSettingsHelper;
import app.log.Log2;

public final class MutualAuthDatabase {
    private static MutualAuthDatabase instance;
    /**
     * Null until init runs, and every other method dereferences it.
     */
    private SQLiteDatabase database;

    /**
     * Opens mutualAuthenticationData.db at schema version 6. Every column except _id is text not
     * null, so each insert needs all 26 values present and non-null.
     */
    private static final class MutualAuthDbHelper extends SQLiteOpenHelper {
        MutualAuthDbHelper(Context context) {
            super(context, "mutualAuthenticationData.db", null, 6);
        }

        /**
         * Creates the single table. An SQL error here is only logged, which leaves the file
         * without the table.
         */
        @Override
        public final void onCreate(SQLiteDatabase sQLiteDatabase) {
            try {
                sQLiteDatabase.execSQL("create table mutualAuthenticationData (_id integer primary key autoincrement,userName text not null,x509ServerCertificate text not null,X509ClientCertificateExt text not null, x509ClientGlobalCertificate text not null, x509ClientCertificatePassword text not null, x509ServerDownDomainIp text not null,x509ClientDownDomainIp text not null, x509ClientDownDomainUsr text not null, x509ClientDownDomainPsw text not null,csrEnabled text not null, csrNameExt text not null, csrCountryName text not null,csrOrganizationName text not null, csrOrganizationUnitName text not null, csrCommonName text not null, csrLocalityName text not null, csrStateOrProvinceName text not null, csrEmailAddress text not null, csrStreetAddress text not null, csrPostalCode text not null, csrTitle text not null, csrSendEmail text not null, csrEmailBody text not null, csrEmailSubject text not null, sMime text not null,csrAESKey text not null);");
            } catch (Exception e) {
                Log2.logError(e.getMessage(), e);
            }
        }

        /**
         * An upgrade drops the table and recreates it empty, so stored data does not survive a
         * schema version change.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS mutualAuthenticationData");
            onCreate(sQLiteDatabase);
        }
    }

    public static MutualAuthDatabase getInstance() {
        if (instance == null) {
            instance = new MutualAuthDatabase();
        }
        return instance;
    }

    /**
     * Opens or creates the file, running onCreate or onUpgrade as needed, and keeps a writable
     * handle.
     */
    public final void init(Context context) {
        this.database = new MutualAuthDbHelper(context).getWritableDatabase();
    }

    /**
     * Reads positions 1 to 26 of the first row the query returns, where position 0 is _id, so
     * position k holds strArr[k-1] as saved. The setters do not follow the column names: for
     * example, position 1, userName, goes to setCommonName. Returns null when the table is empty.
     */
    public final CertificateSubject getMutualAuthData() {
        Cursor rawQuery = this.database.rawQuery("select * from mutualAuthenticationData", null);
        CertificateSubject certificateSubject = new CertificateSubject();
        if (!rawQuery.moveToFirst()) {
            return null;
        }
        certificateSubject.setCommonName(rawQuery.getString(1));
        certificateSubject.setEmail(rawQuery.getString(2));
        certificateSubject.setOrganization(rawQuery.getString(3));
        certificateSubject.setCountry(rawQuery.getString(4));
        certificateSubject.setLocality(rawQuery.getString(5));
        certificateSubject.setState(rawQuery.getString(6));
        certificateSubject.setStreet(rawQuery.getString(7));
        certificateSubject.setPostalCode(rawQuery.getString(8));
        certificateSubject.setPhone(rawQuery.getString(9));
        certificateSubject.setEnabled(rawQuery.getString(10));
        certificateSubject.setDepartment(rawQuery.getString(11));
        certificateSubject.setTitle(rawQuery.getString(12));
        certificateSubject.setGivenName(rawQuery.getString(13));
        certificateSubject.setSurname(rawQuery.getString(14));
        certificateSubject.setNickname(rawQuery.getString(15));
        certificateSubject.setSerialNumber(rawQuery.getString(16));
        certificateSubject.setAddress(rawQuery.getString(17));
        certificateSubject.setCity(rawQuery.getString(18));
        certificateSubject.setFax(rawQuery.getString(19));
        certificateSubject.setWebsite(rawQuery.getString(20));
        // Position 21 (csrTitle) is read, but its value is not kept.
        rawQuery.getString(21);
        certificateSubject.setMobile(rawQuery.getString(22));
        certificateSubject.setRegion(rawQuery.getString(23));
        certificateSubject.setTimezone(rawQuery.getString(24));
        certificateSubject.setLanguage(rawQuery.getString(25));
        certificateSubject.setDescription(rawQuery.getString(26));
        rawQuery.close();
        return certificateSubject;
    }

    /**
     * Needs at least 26 elements. strArr[k] goes to the column at table position k+1, and index 14
     * decides csrCommonName. Each call inserts a new row with conflict algorithm 0, since _id
     * autoincrements and nothing is replaced.
     */
    public final void saveMutualAuthData(String[] strArr) {
        ContentValues contentValues = new ContentValues();

        String s = strArr[0];
        contentValues.put("userName", s);
        contentValues.put("x509ServerCertificate", strArr[1]);
        contentValues.put("X509ClientCertificateExt", strArr[2]);
        contentValues.put("x509ClientGlobalCertificate", strArr[3]);
        contentValues.put("x509ClientCertificatePassword", strArr[4]);
        contentValues.put("x509ServerDownDomainIp", strArr[5]);
        contentValues.put("x509ClientDownDomainIp", strArr[6]);
        contentValues.put("x509ClientDownDomainUsr", strArr[7]);
        contentValues.put("x509ClientDownDomainPsw", strArr[8]);
        contentValues.put("csrEnabled", strArr[9]);
        contentValues.put("csrNameExt", strArr[10]);
        contentValues.put("csrCountryName", strArr[11]);
        contentValues.put("csrOrganizationName", strArr[12]);
        contentValues.put("csrOrganizationUnitName", strArr[13]);
        // The value "user", in any case, asks for a derived common name: userName, then ".", then
        // the host of the base server URL. For example, "u1" with host "h" gives "u1.h". Any other
        // value is stored as given.
        if (strArr[14].equalsIgnoreCase("user")) {
            try {
                // getClass() dereferences the SIP settings, so this line throws
                // NullPointerException if getSipSettings() returns null.
                AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
                URL url = new URL(ServerUrls.getBaseUrl());
                contentValues.put("csrCommonName", s + "." + url.getHost());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            contentValues.put("csrCommonName", strArr[14]);
        }
        contentValues.put("csrLocalityName", strArr[15]);
        contentValues.put("csrStateOrProvinceName", strArr[16]);
        contentValues.put("csrEmailAddress", strArr[17]);
        contentValues.put("csrStreetAddress", strArr[18]);
        contentValues.put("csrPostalCode", strArr[19]);
        contentValues.put("csrTitle", strArr[20]);
        contentValues.put("csrSendEmail", strArr[21]);
        contentValues.put("csrEmailBody", strArr[22]);
        contentValues.put("csrEmailSubject", strArr[23]);
        contentValues.put("sMime", strArr[24]);
        contentValues.put("csrAESKey", strArr[25]);

        // A -1 result means the insert failed, and it is only logged.
        if (this.database.insertWithOnConflict("mutualAuthenticationData", null, contentValues, 0) == -1) {
            Log2.logAt(Level.INFO, "error during insert mutual authentication data ");
        } else {
            Log2.logAt(Level.INFO, "SSL_MA mutual authentication data saved correctly ");
        }
    }

    /**
     * Removes every stored row, leaving the table itself in place.
     */
    public final void clear() {
        this.database.delete("mutualAuthenticationData", null, null);
    }
}
