/*
 * Backs up the launcher's database file and its "pref_file_launcher" shared preferences to the
 * Drive appDataFolder, and restores them from there. Creating the screen launches Google sign-in.
 * A successful result builds the Drive client kept in driveService, and each background job checks
 * that client for null before making any Drive call. Save and restore run on BackgroundTask
 * workers and post toasts and preference enabling to the main looper. Both end by calling
 * updateRevertButtonState, which lists the folder to decide whether restore is offered.
 * Preferences travel as a Java-serialized map, and are read back through a stream that resolves
 * only an allow-list of class names.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.lansator.edgelauncher.BackgroundTask;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import app.db.AppDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preference screen whose two buttons start saveToDrive and restoreFromDrive, after a confirmation
 * dialog; the Drive state shared by these jobs lives in the fields below.
 */
public class SettingsBackupFragment extends PreferenceFragmentCompat {

    /**
     * Created in onCreatePreferences; it is used both to launch sign-in and to sign out in
     * onPause.
     */
    GoogleSignInClient signInClient = null;
    /**
     * Stays null until sign-in succeeds. While it is null, the save and restore jobs skip every
     * Drive call and report failure, and the revert button is left disabled.
     */
    Drive driveService = null;
    GoogleSignInOptions signInOptions = null;

    //classes that can appear in a map returned by SharedPreferences.getAll()
    private static final List<String> PREF_MAP_CLASSES = Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float");

    /**
     * Returns a stream whose resolveClass rejects any class name not in PREF_MAP_CLASSES by
     * throwing InvalidClassException, which is an IOException. A stored map holding another type
     * therefore fails in readObject instead of being built.
     */
    private static ObjectInputStream openPrefMapStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Every class descriptor in the stream passes through here, including superclass
                // descriptors, which is why java.lang.Number is listed alongside Integer, Long and
                // Float. Names must match exactly; a subclass of an allowed class is still
                // rejected.
                if (!PREF_MAP_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in preference file");
                }
                // Only allowed names reach the default resolution by class loader.
                return super.resolveClass(desc);
            }
        };
    }


    //SignIn
    ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The outcome is taken only from the returned intent. When it is null nothing
                    // is handled and driveService keeps its current value; any exception thrown
                    // while handling is dropped.
                    Intent data = result.getData();
                    int resultS = result.getResultCode();
                    try {
                        if(data != null) {
                            handleSignInResult(data);
                        }
                    } catch (Exception e) {}
                }
            });





    //handle sign-in
    private void handleSignInResult(Intent data) {
        // Three listeners are attached to the same sign-in task. Failure disables the save button;
        // success builds driveService and then refreshes both buttons.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> completedTask) {
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                                Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The toast is guarded so that a detached fragment, where getActivity()
                        // returns null, does not crash the callback.
                        findPreference("edgelauncher_save_db_to_sd").setEnabled(false);
                        try {
                            Toast.makeText(getActivity(), "Account Error...", Toast.LENGTH_LONG).show();
                        } catch(Throwable t) {}
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        // The credential asks only for the drive.appdata scope, so Drive calls can
                        // reach just this app's hidden appDataFolder and none of the user's own
                        // files.
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                                Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                        if (credential != null) {
                            // Binds the signed-in account, so tokens for the Drive calls are
                            // requested for that account.
                            credential.setSelectedAccount(googleSignInAccount.getAccount());



                            // The Drive client runs over the java.net HTTP transport with Gson for
                            // JSON; every later list, create, get and delete call goes through
                            // this instance.
                            driveService = new Drive.Builder(
                                    new com.google.api.client.http.javanet.NetHttpTransport(),
                                    new com.google.api.client.json.gson.GsonFactory(),
                                    credential)
                                    .setApplicationName("Drive API")
                                    .build();



                            //revert button state调整
                            updateRevertButtonState();


                            // Save becomes usable only once driveService exists;
                            // updateRevertButtonState also enables it later from its posted
                            // runnable.
                            findPreference("edgelauncher_save_db_to_sd").setEnabled(true);
                        }
                    }
                });
    }
    //revert button state
    void updateRevertButtonState() {
        //実際のfile listの取り出しはbackground threadで行う
        new BackgroundTask<Void, Void, String>() {

            // Runs on the worker: lists the folder, sets one flag per known backup name, then
            // posts the button states to the main looper.
            @Override
            protected String doInBackground(Void v) {
                boolean exists = false;
                boolean existsTempPref = false;
                // Only the file-name part of the database path is compared, matching the name
                // saveToDrive gives the uploaded copy.
                final String dbname = new File(AppDatabaseHelper.getDatabasePath(getContext())).getName();
                FileList result = null;
                if (driveService != null) {

                    try {
                        // Only the first page of up to 10 entries is examined; a file beyond it is
                        // not seen.
                        result = driveService.files().list()
                                .setSpaces("appDataFolder")
                                .setFields("nextPageToken, files(id, name)")
                                .setPageSize(10)
                                .execute();

                    } catch (IOException | IllegalArgumentException e) {
                        //exception handling
                        e.printStackTrace();
                    }
                    // If listing threw, result stays null and both flags stay false, so revert is
                    // disabled below.
                    if (result != null) {
                        List<com.google.api.services.drive.model.File> files = result.getFiles();
                        for (com.google.api.services.drive.model.File file : files) {
                            // Names are compared exactly. Several files with the same name just
                            // leave the flag true.
                            if(file.getName().equals(dbname)) {
                                exists = true;
                            }
                            else if(file.getName().equals("tempPref.dat")) {
                                existsTempPref = true;
                            }
                            System.out.printf("Found saved file: %s (%s)\n", file.getName(), file.getId());
                        }
                    }
                }
                final boolean dbExists = exists;
                final boolean settingExists = existsTempPref;
                // 何か（ビューに触る）処理
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Preferences are touched from a main-looper post rather than here on the worker
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Revert is offered when either backup exists; for example, a folder
                        // holding only tempPref.dat still enables it. Save is re-enabled
                        // unconditionally, which undoes the disabling done in the click handlers.
                        findPreference("edgelauncher_revert_db_from_sd").setEnabled(dbExists||settingExists);
                        findPreference("edgelauncher_save_db_to_sd").setEnabled(true);
                    }
                });


                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute();

    }
    //restore from drive
    void restoreFromDrive() {
        {//wait message
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(getActivity(), "Wait...", Toast.LENGTH_LONG).show();
                    } catch(Throwable t) {}
                }
            });
        }
        // The application context is captured on the calling thread, so the worker does not depend
        // on the fragment's context after it is detached.
        final Context appContext = getContext().getApplicationContext();
        //実際のrestore処理はbackground thread上で行う
        new BackgroundTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void v) {
                // These two flags choose the success or failure lines of the final message.
                boolean dbFileExists = false;
                boolean settingRestored = false;
                String msg;

                final String dbname = new File(AppDatabaseHelper.getDatabasePath(appContext)).getName();
                FileList result = null;
                if (driveService != null) {
                    try {
                        // Same single page of up to 10 files as in updateRevertButtonState; each
                        // recognised name is restored in list order.
                        result = driveService.files().list()
                                .setSpaces("appDataFolder")
                                .setFields("nextPageToken, files(id, name)")
                                .setPageSize(10)
                                .execute();

                    } catch (IOException | IllegalArgumentException e) {
                        //exception handling
                        e.printStackTrace();
                    }
                    if (result != null) {
                        List<com.google.api.services.drive.model.File> files = result.getFiles();
                        for (com.google.api.services.drive.model.File file : files) {
                            //correct file detected
                            {
                                // The Drive content is streamed into a sibling file, which then
                                // replaces the local database. dbFileExists is set only after the
                                // download completes and the file is moved into place.
                                if (file.getName().equals(dbname)) {
                                    //download the database file over the local one
                                    final String dbFileName = AppDatabaseHelper.getDatabasePath(appContext);
                                    final File dbDownloadFile = new File(dbFileName + ".download");
                                    OutputStream outputStream = null;
                                    try {
                                        outputStream = new FileOutputStream(dbDownloadFile);
                                        driveService.files().get(file.getId())
                                                .executeMediaAndDownloadTo(outputStream);
                                        outputStream.flush();
                                        outputStream.close();
                                        // dbFileExists is the result of renameTo, so a failed move
                                        // counts as a failed restore and leaves the current
                                        // database file in place.
                                        dbFileExists = dbDownloadFile.renameTo(new File(dbFileName));
                                    } catch(IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (outputStream != null) {
                                            try {
                                                // Closing a second time after the close in the try
                                                // is harmless; this close matters when the download
                                                // threw first.
                                                outputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // After a successful rename the .download path no longer
                                        // exists, so this delete only removes a partial or failed
                                        // download.
                                        dbDownloadFile.delete();
                                    }
                                }
                                else if(file.getName().equals("tempPref.dat")) {
                                    //temporary preference file
                                    Map<?, ?> items = null;
                                    File tempPrefFile = null;
                                    try {
                                        // The backup is downloaded into a uniquely named file in
                                        // the cache directory, which is removed once it has been
                                        // parsed.
                                        tempPrefFile = File.createTempFile("tempPref", ".dat", appContext.getCacheDir());
                                        OutputStream outPutStream = new FileOutputStream(tempPrefFile);
                                        try {
                                            driveService.files().get(file.getId())
                                                    .executeMediaAndDownloadTo(outPutStream);
                                            outPutStream.flush();
                                        } finally {
                                            outPutStream.close();
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // A null file means createTempFile threw. A file that exists
                                    // may still be partial if the download failed, and reading it
                                    // then fails in readObject.
                                    if (tempPrefFile != null) {
                                        if (tempPrefFile.exists()) {
                                            String prefFileName = "pref_file_launcher";
                                            SharedPreferences pref = appContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

                                            ObjectInputStream input = null;
                                            try {
                                                FileInputStream fis = new FileInputStream(tempPrefFile);
                                                // The allow-list stream is used, so only a map of
                                                // the expected preference types is built.
                                                input = openPrefMapStream(fis);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            if (input != null) {
                                                SharedPreferences.Editor prefEdit = pref.edit();
                                                // The clear is queued only once the map has been
                                                // read, so a failed readObject leaves the current
                                                // preferences in place.

                                                try {
                                                    items = (Map<?, ?>) input.readObject();
                                                } catch (ClassNotFoundException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                if (items != null) {
                                                    prefEdit.clear();
                                                    // Each entry is rewritten with the matching typed
                                                    // put; for example, an Integer 5 under key "x"
                                                    // becomes putInt("x", 5).
                                                    for (Map.Entry<?, ?> entry : items.entrySet()) {
                                                        Object new_data = entry.getValue();
                                                        String Key = (String) entry.getKey();

                                                        // Only Boolean, Float, Integer, Long, String and
                                                        // string-set values are written back. Entries of any other type
                                                        // are passed over without being written.
                                                        if (new_data instanceof Boolean) {
                                                            prefEdit.putBoolean(Key, ((Boolean) new_data).booleanValue());
                                                        } else if (new_data instanceof Float) {
                                                            prefEdit.putFloat(Key, ((Float) new_data).floatValue());
                                                        } else if (new_data instanceof Integer) {
                                                            prefEdit.putInt(Key, ((Integer) new_data).intValue());
                                                        } else if (new_data instanceof Long) {
                                                            prefEdit.putLong(Key, ((Long) new_data).longValue());
                                                        } else if (new_data instanceof String) {
                                                            prefEdit.putString(Key, ((String) new_data));
                                                        } else if (new_data instanceof Set) {
                                                            // String sets go back through putStringSet; the
                                                            // allow-list admits HashSet for these values.
                                                            prefEdit.putStringSet(Key, (Set<String>) new_data);
                                                        }
                                                    }
                                                }
                                                // apply runs even when items is null; in that case
                                                // nothing, not even the clear, has been queued, so
                                                // the stored preferences stay unchanged.
                                                prefEdit.apply();
                                                try {
                                                    input.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (tempPrefFile.exists()) {
                                                tempPrefFile.delete();
                                                // Settings count as restored only when the map was
                                                // read; a stream that failed to open leaves items
                                                // null.
                                                settingRestored = items != null;
                                            }
                                        }
                                    }
                                }
                            }
                            // Logs every listed file, whether or not it was recognised.
                            System.out.printf("Found saved file: %s (%s)\n", file.getName(), file.getId());
                        }
                    }
                }
                // The message combines three parts, with lines separated by blank lines. For
                // example, a restored database with failed settings gives the database success
                // text, the settings failure text and the closing refresh text.
                msg = appContext.getResources().getString(dbFileExists?R.string.edgelauncher_revert_db_from_sd_sucess:R.string.edgelauncher_revert_db_from_sd_failed) + "\n\n" +
                        appContext.getResources().getString(settingRestored?R.string.edgelauncher_revert_settings_from_sd_sucess:R.string.edgelauncher_revert_settings_from_sd_failed) + "\n\n" +
                        appContext.getResources().getString(R.string.edgelauncher_revert_bkup_from_sd_final_refresh);

                final String message = msg;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //result to user
                        try {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        } catch (Throwable t) {
                        }

                    }
                });

                //各種フラグを初期化
                SharedPreferences thisMainPref = appContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =
                        thisMainPref.edit();
                // These flag writes happen whether or not anything was restored. They are queued
                // after the restored map's apply on the same preferences, so these keys end with
                // the values set here rather than the backed-up ones.
                editor.putLong("edgelauncher_applist_db_update_flag", 0);
                editor.putLong("edgelauncher_blacklist_applist_db_update_flag", 0);
                editor.putBoolean("edgelauncher_db_updated_flag", true);

                editor.putBoolean("start_settings_page_at_service_restart",true);

                editor.apply();

                // Called on this worker thread with the application context, after the flags have
                // been queued.
                NotificationService.loadTileItems(appContext);

                //revert buttonの活性化状態を更新
                if (isAdded()) {
                    // Runs only while the fragment is still attached, because
                    // updateRevertButtonState reads the fragment's context and preferences.
                    updateRevertButtonState();
                }


                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute();
    }

    void saveToDrive() {

        {//wait message
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(getActivity(), "Wait...", Toast.LENGTH_LONG).show();
                    } catch(Throwable t) {}
                }
            });
        }


        // Captured on the calling thread for the same reason as in restoreFromDrive.
        final Context appContext = getContext().getApplicationContext();
        //実際のsave処理はbackground thread上で行う
        new BackgroundTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void v) {
                // These flags also decide which old backups step 4 may delete.
                boolean dbSaved = false;
                boolean settingSaved = false;
                String msg;

                //1. save : list old files, deleted once their replacements are uploaded
                FileList result = null;
                if (driveService != null) {

                    try {
                        // The listing is taken before uploading, so it holds only files that
                        // already existed. The copies created below are therefore never in the
                        // delete list.
                        result = driveService.files().list()
                                .setSpaces("appDataFolder")
                                .setFields("nextPageToken, files(id, name)")
                                .setPageSize(10)
                                .execute();

                    } catch (IOException | IllegalArgumentException e) {
                        //exception handling
                        e.printStackTrace();
                    }
                    //2. backup file
                    java.io.File dbFile = new java.io.File(AppDatabaseHelper.getDatabasePath(appContext));
                    // The upload is named after the local database file and placed in
                    // appDataFolder, which is the name and space restoreFromDrive searches.
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName(dbFile.getName());
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    com.google.api.services.drive.model.File file = null;
                    FileContent mediaContent = new FileContent("application/db", dbFile);
                    try {

                        // create always adds a new file, because Drive allows several files with
                        // one name; old copies are removed in step 4.
                        file = driveService.files().create(fileMetadata, mediaContent)
                                .setFields("id")
                                .execute();
                        dbSaved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        {//failed message
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(getActivity(), "Failed...(2)", Toast.LENGTH_LONG).show();
                                    } catch(Throwable t) {}
                                }
                            });
                        }
                        // Returning here skips the preference upload, the old-file cleanup, the
                        // summary toast and the button refresh.
                        return null;
                    }


                    if (file != null) {
                        System.out.println("File ID: " + file.getId());
                    }

                    //3. backup temporary preference file
                    //現状の内容をFileとして書き出し
                    File tempPrefFile = null;
                    try {
                        // The preferences are snapshotted into a fresh cache file as one
                        // serialized getAll() map, which restoreFromDrive reads back.
                        tempPrefFile = File.createTempFile("tempPref", ".dat",appContext.getCacheDir());
                        if (tempPrefFile != null) {
                            SharedPreferences thisPref = appContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                            ObjectOutputStream out = null;

                            FileOutputStream fos = new FileOutputStream(tempPrefFile);
                            out = new ObjectOutputStream(fos);

                            Map<String,?> items = thisPref.getAll(); //SharedPreferences.getAll() でそのSharedPreferencesに保存されている全てのパラメータを読み込める。
                            out.writeObject(items);
                            out.flush();
                            out.close();

                            //通常の添付の形でuploadする。
                            com.google.api.services.drive.model.File fileMetadata2 = new com.google.api.services.drive.model.File();
                            // This fixed name is what restoreFromDrive and updateRevertButtonState
                            // look for.
                            fileMetadata2.setName("tempPref.dat");
                            fileMetadata2.setParents(Collections.singletonList("appDataFolder"));
                            FileContent mediaContent2 = new FileContent("application/dat", tempPrefFile);
                            com.google.api.services.drive.model.File file2 = null;
                            try {
                                file2 = driveService.files().create(fileMetadata2, mediaContent2)
                                        .setFields("id")
                                        .execute();
                                settingSaved = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (file2 != null) {
                                System.out.println("File ID: " + file2.getId());
                            }
                            if (tempPrefFile != null) {
                                if (tempPrefFile.exists()) {
                                    // The local temporary copy is removed whether or not the
                                    // upload succeeded.
                                    tempPrefFile.delete();
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException while creating or writing the temporary file leaves
                        // settingSaved false, so step 4 keeps the old tempPref.dat.
                        e.printStackTrace();
                    }

                    //4. delete old files whose replacement was uploaded
                    if (result != null) {
                        List<com.google.api.services.drive.model.File> files = result.getFiles();
                        for (com.google.api.services.drive.model.File oldFile : files) {
                            // An old backup is kept when the upload that replaces it failed.
                            if (!(oldFile.getName().equals("tempPref.dat") ? settingSaved : dbSaved)) {
                                continue;
                            }
                            try {
                                // Each replaced backup file is deleted after uploading, so only
                                // one copy of each name stays in appDataFolder. The save stops at
                                // the first failed delete.
                                driveService.files().delete(oldFile.getId()).execute();
                            } catch (IOException e) {
                                e.printStackTrace();
                                {//failed message
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Toast.makeText(getActivity(), "Failed...(1)", Toast.LENGTH_LONG).show();
                                            } catch(Throwable t) {}
                                        }
                                    });
                                }
                                // Returning here skips the summary toast and the button refresh.
                                return null;
                            }
                            // Printed only after a successful delete.
                            System.out.printf("Found file: %s (%s)\n", oldFile.getName(), oldFile.getId());
                        }
                    }
                }
                // Two lines, one for the database and one for the settings, each chosen by its
                // flag.
                msg = appContext.getResources().getString(dbSaved?R.string.edgelauncher_save_db_to_sd_sucess:R.string.edgelauncher_save_db_to_sd_failed) + "\n\n" +
                        appContext.getResources().getString(settingSaved?R.string.edgelauncher_save_settings_to_sd_sucess:R.string.edgelauncher_save_settings_to_sd_failed);

                final String message = msg;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } catch(Throwable t) {}
                    }
                });
                //revert buttonの活性化状態を更新
                if (isAdded()) {
                    // Runs only while the fragment is still attached, as in restoreFromDrive.
                    updateRevertButtonState();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute();
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The screen's own preferences use the same "pref_file_launcher" file that is backed up
        // and restored.
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_options_backup, rootKey);

        //Google Backup DBのために追加したコード
        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .requestEmail()
                        .build();
        // The sign-in options request the drive.appdata scope and the email address;
        // handleSignInResult builds its credential with the same scope.
        signInClient = GoogleSignIn.getClient(getActivity(), signInOptions);



        if(signInClient!=null) {
            Intent intent = signInClient.getSignInIntent();
            // Sign-in is launched each time the preferences are created; its result arrives in
            // signInLauncher.
            signInLauncher.launch(intent);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Signs out on every pause; driveService itself is not cleared here.
        if(signInClient!=null) {
            // Sign out from Google account.
            signInClient.signOut()
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        {
            //bar_修正
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Sets up the action bar with an up arrow, the backup title, no subtitle and a
            // light-blue background.
            final ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setTitle(getString(R.string.pref_edgelauncher_backup_db_title));
                actionbar.setSubtitle(null);
                actionbar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
            }
        }

        //Button listener
        Preference saveDbPref = findPreference("edgelauncher_save_db_to_sd");
        Preference revertDbPref = findPreference("edgelauncher_revert_db_from_sd");
        // The listeners are set on each resume and replace any earlier ones. The lambdas capture
        // both preferences so each handler can disable both buttons.
        saveDbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.edgelauncher_save_db_to_sd_question)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Both buttons are disabled while the job runs;
                                    // updateRevertButtonState enables them again when it finishes.
                                    saveDbPref.setEnabled(false);
                                    revertDbPref.setEnabled(false);
                                    saveToDrive();

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                // Returning false leaves the click unconsumed, so the preference's default click
                // handling runs as well.
                return false;

            }
        });
        revertDbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.edgelauncher_revert_db_from_sd_question)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saveDbPref.setEnabled(false);
                                // Disabling both buttons during a restore keeps a save from
                                // starting at the same time, until updateRevertButtonState enables
                                // them again.
                                revertDbPref.setEnabled(false);
                                restoreFromDrive();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                return false;

            }

        });

    }



}
