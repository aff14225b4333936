/*
 * Builds a maintenance screen whose rows, each a string resource label, dispatch on tap to one of
 * several actions: a password-gated download and install of an application package, a login-gated
 * deletion of chosen operations up to a date, a network reachability check, adding a database, an
 * about dialog, and clearing the stored license key. Two AsyncTasks do the network work off the
 * main thread and report back through progress dialogs and toasts. The download writes into a FINA
 * folder on external storage under the name held in apk_name. It keeps the file only if its
 * signatures match the installed app's, then hands it to the system installer, and onDestroy
 * deletes that same path. The Date field links the delete dialog to getDate_Click.
 */
package fina.app.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import dbgenerator.DataBases;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import utils.DialogsForAll;
import utils.Functions;

public class OperationsActivity extends CustomTitle {

    /**
     * Date view inside the delete dialog; it stays null until onOperationsDelete has inflated that
     * dialog, so getDate_Click relies on that dialog being open.
     */
    private TextView Date;


    /**
     * Shared by the download task, installApk and onDestroy, which all build the same
     * external-storage path from it; the download replaces this default before writing.
     */
    private String apk_name = "fina.apk";

    /**
     * Downloads the package at the given URL, shows percent progress, verifies the signatures and
     * on success starts installation; the Boolean result is true only when every step succeeded.
     */
    private class DownloadFina extends AsyncTask<String, Integer, Boolean> {

        ProgressDialog progressDialog =
                new ProgressDialog(OperationsActivity.this, R.style.FinaDialog);

        /**
         * The dialog is made non-cancelable so it cannot be dismissed by the user while the
         * transfer runs; onPostExecute is what closes it.
         */
        public DownloadFina() {
            progressDialog.setMessage(getResources().getString(R.string.programis_gadmicera));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... f_url) {
            try {

                // Only the first URL argument is used.
                URL url = new URL(f_url[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                // Asking for the identity encoding keeps the response uncompressed, so
                // getContentLength matches the bytes actually read; with transparent gzip it could
                // report the compressed size or -1 and the percentage would be wrong.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();

                // Yields -1 when the server sends no length, which the loop below treats as
                // unknown and then reports no progress.
                int fileLength = connection.getContentLength();

                InputStream input = connection.getInputStream();

                // The name is chosen before the file is created, and installApk and onDestroy
                // later read this same field, so the installed and deleted file is the one written
                // here.
                apk_name = "fina_" + Functions.getFileCount() + ".apk";

                // If the FINA directory does not exist, FileOutputStream throws, the inner catch
                // returns false and the user sees the failure toast.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/FINA", apk_name);

                OutputStream output = null;

                try {
                    byte data[] = new byte[1024];
                    long total = 0;

                    output = new FileOutputStream(file);

                    int count;
                    // read returns -1 at end of stream, which ends the loop; each chunk is at most
                    // 1024 bytes.
                    while ((count = input.read(data)) > 0) {
                        total += count;

                        // Percent done, when the server gave a length, computed in long arithmetic so
                        // total * 100 cannot overflow int. For example, 512000 of 1024000 bytes gives 50.
                        if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));

                        output.write(data, 0, count);
                    }

                } catch (Exception e) {
                    // A failed write or read returns false; the finally block still runs first,
                    // closing the output and disconnecting.
                    e.printStackTrace();
                    return false;
                } finally {
                    if (output != null) {
                        output.close();
                    }
                    connection.disconnect();
                }
                // The file is checked only after it is fully written and closed, so the signature
                // check sees the whole archive.
                input.close();

                // A package whose signatures do not match this app is deleted and reported as a
                // failure, so installApk never runs for it.
                if (!isSignedLikeThisApp(file)) {
                    file.delete();
                    return false;
                }
            } catch (Exception e) {
                // Covers failures before the write loop, such as a bad URL, a connect timeout
                // after 5000 ms or an error response from getInputStream.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean complete) {
            // Runs on the main thread; the dialog is closed on both outcomes before the toast or
            // the installer appears.
            progressDialog.dismiss();
            if (!complete) {
                Toast.makeText(OperationsActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda),
                        Toast.LENGTH_SHORT).show();
            } else {
                installApk();
            }
        }
    }

    /**
     * Dispatches by comparing the tapped row's text with the same string resources FillOperationsList
     * used to build the rows. The labels must stay distinct and identical in both places.
     */
    AdapterView.OnItemClickListener onlistItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String operName = ((TextView) view).getText().toString();

            // The first row asks for a password in a plain EditText; only an exact match, after
            // trimming spaces, starts the download, and any other text just closes the dialog.
            if (operName.contentEquals(getResources().getString(R.string.programis_ganaxleba))) {

                // The update download is protected by the admin password
                final EditText edit = new EditText(getApplicationContext());
                new AlertDialog.Builder(OperationsActivity.this, R.style.FinaAlertDialog)
                        .setTitle(getResources().getString(R.string.shesvla))
                        .setView(edit)
                        .setPositiveButton(R.string.shesvla,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String password = edit.getText().toString().trim();
                                        if (password.contentEquals("ADMIN_PASSWORD")) {
                                            new DownloadFina().execute("http://updates.example/downloads/app.apk");
                                        } else {
                                            ShowHideKeyboard(false, edit);
                                            dialog.dismiss();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.daxurva,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ShowHideKeyboard(false, edit);
                                        dialog.dismiss();
                                    }
                                })
                        .create()
                        .show();
                // Called after show so the keyboard opens for the field that is already on screen.
                ShowHideKeyboard(true, edit);

            } else if (operName.contentEquals(getResources().getString(R.string.operaciebis_cashla))) {
                // Deletion first requires a login that GetDataManager validates;
                // onOperationsDelete runs only after it succeeds.
                ShowLoginDialog();
            } else if (operName.contentEquals(getResources().getString(R.string.kavshiris_shamocmeba))) {
                new GetConnect().execute();
            } else if (operName.contentEquals(getResources().getString(R.string.programis_shesaxeb))) {
                onAboutUs();
            } else if (operName.contentEquals(getResources().getString(R.string.bazis_damateba))) {
                onAddDataBase();
            } else if (operName.contentEquals(getResources().getString(R.string.licenziis_sheyvana))) {
                // Stores an empty value for license_key, the same parameter that getInfoText shows
                // in the about dialog.
                GetDataManager().SetParamValue("license_key", "");
                Toast.makeText(getApplicationContext(),
                        R.string.licenzia_dabrunebulia,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operations);
        setHeaderTitle(getResources().getString(R.string.operaciebi));
        FillOperationsList();
    }

    /**
     * Builds the row labels in display order; the delete row is present only when the operDelete
     * parameter is exactly "1", so its absence also hides the login-gated deletion.
     */
    private void FillOperationsList() {

        String operDelete = GetDataManager().GetParamValue("operDelete");
        boolean operCanDelete = operDelete.contentEquals("1");

        ListView lvOperations =
                (ListView) findViewById(R.id.lvOperations);

        List<String> opers = new ArrayList<>();

        opers.add(getResources().getString(R.string.programis_ganaxleba));

        if (operCanDelete) {
            opers.add(getResources().getString(R.string.operaciebis_cashla));
        }

        opers.add(getResources().getString(R.string.kavshiris_shamocmeba));
        opers.add(getResources().getString(R.string.bazis_damateba));
        opers.add(getResources().getString(R.string.programis_shesaxeb));
        opers.add(getResources().getString(R.string.licenziis_sheyvana));

        lvOperations.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_list_item_1,
                        opers
                )
        );

        // One shared listener handles every row by matching the row text, not by position, so
        // inserting the optional delete row shifts nothing.
        lvOperations.setOnItemClickListener(onlistItemClick);

    }

    /**
     * Asks for a name and, when it is not empty, passes it to DataBases.onAddDataBase; an empty
     * entry closes the dialog without doing anything.
     */
    private void onAddDataBase() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.settings_dialog,
                (ViewGroup) findViewById(R.id.settings_modal_dialog), true);
        final EditText eText =
                (EditText) layout.findViewById(R.id.txtSettingsInput);
        eText.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        alert.setTitle(getResources().getString(R.string.bazis_damateba)).setView(layout)
                .setPositiveButton(getResources().getString(R.string.shenaxva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!eText.getText().toString().isEmpty()) {
                                    DataBases dbs =
                                            new DataBases(getApplicationContext());
                                    dbs.onAddDataBase(eText.getText().toString());
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.daxurva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ShowHideKeyboard(false, eText);
                                dialog.cancel();
                            }
                        });
        alert.create().show();
        ShowHideKeyboard(true, eText);
    }

    /**
     * The positive button checks the trimmed text with GetDataManager().isLogged; a wrong password
     * closes the dialog silently, with no message.
     */
    private void ShowLoginDialog() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.login_dialog,
                (ViewGroup) findViewById(R.id.login_moadl_dialog), true);
        final EditText txtLogin =
                (EditText) layout.findViewById(R.id.editTxt_password);

        new AlertDialog.Builder(OperationsActivity.this, R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.shesvla))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.shesvla),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String password = txtLogin.getText().toString().trim();
                                if (GetDataManager().isLogged(password)) {

                                    dialog.dismiss();
                                    ShowHideKeyboard(false, txtLogin);
                                    onOperationsDelete();

                                } else {
                                    ShowHideKeyboard(false, txtLogin);
                                    dialog.dismiss();
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.daxurva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ShowHideKeyboard(false, txtLogin);
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
        ShowHideKeyboard(true, txtLogin);

    }

    /**
     * Shows a multiple-choice list of the names from Functions.getOperations with a date preset to
     * today, and on confirm sends the checked names and that date to
     * GetDataManager().OperationsDelete.
     */
    private void onOperationsDelete() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.oper_delete_dialog,
                (ViewGroup) findViewById(R.id.operDelLayout), true);

        final ListView lvOperations =
                (ListView) layout.findViewById(R.id.lvOperationsList);

        // Assigning the shared field here is what gives getDate_Click a view to work with while
        // this dialog is open.
        Date = (TextView) layout.findViewById(R.id.txt_operDelDate);

        String[] operDelList = Functions.getOperations(this);

        lvOperations.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_list_item_multiple_choice,
                        operDelList
                )
        );

        // Multiple choice mode makes getCheckedItemPositions below report every ticked row, not
        // only the last one tapped.
        lvOperations.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Calendar cal = Calendar.getInstance();
        // The preset is today's date in yyyy-MM-dd form.
        Date.setText(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));

        new AlertDialog.Builder(OperationsActivity.this, R.style.FinaAlertDialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getResources().getString(R.string.cashla))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.shesruleba),
                        new DialogInterface.OnClickListener() {
                            // Date's text is read when this button is tapped, not when the dialog
                            // opened, so a date picked through getDate_Click in between is the one
                            // used.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ArrayList<String> operNameList = new ArrayList<>();

                                SparseBooleanArray sbArray = lvOperations.getCheckedItemPositions();

                                // Positions never set in the SparseBooleanArray return false, so
                                // unchecked rows are skipped; with nothing checked an empty list
                                // is still passed to OperationsDelete.
                                for (int i = 0; i < lvOperations.getCount(); i++) {
                                    if (sbArray.get(i)) {
                                        operNameList.add(lvOperations.getItemAtPosition(i).toString());
                                    }
                                }

                                // The toast depends only on the Boolean that OperationsDelete
                                // returns.
                                if (GetDataManager().OperationsDelete(operNameList, Date.getText().toString())) {
                                    Toast.makeText(OperationsActivity.this,
                                            getResources().getString(R.string.cashlis_operacia_carmatebit_shesrulda),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(OperationsActivity.this,
                                            getResources().getString(R.string.cashlis_operacia_ver_shesrulda),
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                .setNegativeButton(getResources().getString(R.string.daxurva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Hands the shared Date view to DialogsForAll; before the delete dialog has been shown, Date
     * is still null.
     */
    public void getDate_Click(View v) {
        new DialogsForAll(this, GetDataManager())
                .ShowDateTimeDialog(getResources().getString(R.string.tarigi), Date);
    }

    /**
     * The legal text is filled in after show, which works because txtLegal is found in the same
     * inflated layout object the dialog displays.
     */
    private void onAboutUs() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.about_dialog,
                (ViewGroup) findViewById(R.id.aboutDialog_table), true);

        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.programis_shesaxeb))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.daxurva),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();


        TextView txtLegal =
                (TextView) layout.findViewById(R.id.legal_text);

        txtLegal.setText(Html.fromHtml(getInfoText()));
    }

    private String getInfoText() {

        String info = null;
        StringBuilder msg = new StringBuilder();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

            Calendar calendar = Calendar.getInstance();

            msg.append("<h2>" + getResources().getString(R.string.fina_title) + "</h2>")
                    .append("<b>" + getResources().getString(R.string.versia) + " " + pi.versionName + "</b>").append("<br />")
                    .append("<b>" + getResources().getString(R.string.licenzia) + " " + GetDataManager().GetParamValue("license_key") + "</b>").append("<br />")
                    .append("Example Software Ltd. Copyright &copy; 2010-").append(calendar.get(Calendar.YEAR)).append("<br />")
                    .append("Tel: (+000 00) 000-00-00");

            info = msg.toString();
        } catch (Exception ex) {
        }

        return info;
    }

    /**
     * True only when the archive parses, declares this app's package name, and its signature set
     * equals the installed app's signature set; any failure or exception gives false.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A file signed with the same key but under another package name is rejected here,
            // before any signatures are compared.
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing HashSets ignores order and duplicates, so two arrays holding the same
            // signatures in a different order still match.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The authority is the package name plus ".fileprovider", so a FileProvider must be declared
     * under exactly that authority and cover the FINA directory, otherwise getUriForFile throws.
     */
    private Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".fileprovider",
                file);
    }


    /**
     * Opens the system package installer for the file at the path built from apk_name.
     */
    private void installApk() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FINA/" + apk_name;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = getFileUri(OperationsActivity.this, new File(filePath));
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            // Older versions accept the plain file URI; the new-task flag lets the installer start
            // in a task of its own.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Deletes the package at the current apk_name path when the screen is destroyed; if nothing
     * was downloaded the default name is tried, and delete simply returns false for a missing
     * file.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/FINA/" + apk_name).delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * Reachability check that reports success only when a fixed HTTPS address answers with status
     * 200.
     */
    private class GetConnect extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog =
                new ProgressDialog(OperationsActivity.this, R.style.FinaDialog);


        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Both the connect and read timeouts are 5000 ms, so an unreachable network fails
                // within seconds instead of blocking indefinitely.
                URL url = new URL("https://www.amazon.com/");
                URLConnection urlc = url.openConnection();
                urlc.setConnectTimeout(5000);
                urlc.setReadTimeout(5000);
                urlc.connect();
                // The cast is valid because an https URL opens an HttpURLConnection subclass; any
                // status other than 200 counts as no connection.
                return (((HttpURLConnection) urlc).getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            // Runs on the main thread after the dialog is closed and shows one of two toasts
            // depending on the result.
            if (result) {
                Toast.makeText(OperationsActivity.this, getResources().getString(R.string.kavshiris_aris),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OperationsActivity.this, getResources().getString(R.string.kavshiris_araris),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
