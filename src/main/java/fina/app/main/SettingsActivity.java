/*
 * Password-gated settings screen: onCreate only opens a login dialog, and a correct password
 * builds the items list and binds it to the ListView, while a wrong password or the close button
 * finishes the activity. Each entry in items pairs a string resource id under "name" with, for
 * checkbox rows, a 0/1 flag under "chek" read through GetParamValue, and ListView positions index
 * straight into items. A row click dispatches on that resource id. Checkbox rows write "0" or "1"
 * to a parameter at once; other rows open a text dialog, a single- or multi-choice dialog, the
 * server dialog, or an OnSettingsTask that fetches choices through SyncModule off the UI thread
 * and falls back to the text dialog when it gets null. Each dialog writes through SetParamValue as
 * soon as the user picks or saves, and saving the server dialog can start GetLicense, which stores
 * or clears the license key.
 */
package fina.app.main;

import adapters.SettingsAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

import utils.Functions;

/**
 * Settings screen that shares one items list between the row adapter, the row click handler and
 * every dialog, so all of them agree on which setting a position refers to.
 */
public class SettingsActivity extends CustomTitle {
    /**
     * One map per visible row, in display order. "name" holds the row's string resource id, which
     * is also the key every switch in this class dispatches on. "chek" holds 0 or 1 for checkbox
     * rows only. The list stays null until a correct password reaches setItems.
     */
    ArrayList<HashMap<String, Integer>> items;
    /**
     * Row adapter over items, created in ContentFill after login succeeds.
     */
    SettingsAdapter adapter;
    /**
     * The settings ListView. It is looked up only after login, so its click listener exists only
     * on a logged-in screen.
     */
    ListView lvMain;
    ListView lvSum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings layout must be set before the dialog is built, because the dialog inflation
        // and ContentFill both look up views in this layout.
        setContentView(R.layout.settings);
        setHeaderTitle(getResources().getString(R.string.privilegiebi));

        // Nothing else runs on creation, so the dialog's buttons decide whether the screen becomes
        // usable or closes.
        ShowLoginDialog();
    }

    /**
     * Builds and shows the password dialog. The check runs only on the positive button, and both
     * outcomes other than success end in finish(), so no path leaves a usable list without a valid
     * password.
     */
    private void ShowLoginDialog()
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The inflated view is used both as the dialog's content and to look up the password
        // field, so both must come from the same returned view.
        View dialogView = inflater.inflate(R.layout.login_dialog, (ViewGroup)findViewById(R.id.login_moadl_dialog), true);

        final EditText txtLogin = (EditText)dialogView.findViewById(R.id.editTxt_password);
        // The dialog title and the positive button share one string resource.
        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog).setTitle(getResources().getString(R.string.shesvla)).setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.shesvla), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Surrounding whitespace is trimmed before the check, so " 1234 " and
                        // "1234" are checked alike.
                        String pass = txtLogin.getText().toString().trim();

                        // On success setItems must run before ContentFill, because ContentFill
                        // builds the adapter over items and its click handler indexes items by
                        // position.
                        if(GetDataManager().isLogged(pass))
                        {
                            setItems();
                            ContentFill();
                            // The keyboard is hidden after the list is shown, since the password
                            // field no longer needs input.
                            ShowHideKeyboard(false, txtLogin);
                        }
                        else{
                            ShowHideKeyboard(false, txtLogin);
                            // A wrong password closes the screen at once, with no message and no
                            // second attempt.
                            finish();
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowHideKeyboard(false,txtLogin);
                        dialog.cancel();
                        // Closing the dialog also finishes the activity, so the settings list
                        // can't be reached without the password.
                        finish();

                    }
                }).create();
        alertDialog.show();
        // The keyboard is asked for only after show(), once the dialog holding the field is on
        // screen.
        ShowHideKeyboard(true,txtLogin);
    }

    /**
     * Binds items to the list and installs the single click handler. That handler treats two kinds
     * of rows differently, based on which widget the row has visible.
     */
    private void ContentFill() {
        lvMain = (ListView) findViewById(R.id.lvSetting);

        // The adapter receives the same list object that the click handler mutates, so "chek"
        // changes made on click are seen by the adapter on its next redraw.
        adapter = new SettingsAdapter(this, items, R.layout.settings_list, null, null);
        lvMain.setAdapter(adapter);

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The clicked position is used directly as an index into items, so the adapter's
                // row order must match the order of items.add calls in setItems.
                HashMap<String, Integer> item = items.get(position);
                // The row's visible widget decides the route: a shown label means a dialog row,
                // and a shown checkbox means a toggle row.
                TextView label = (TextView) row.findViewById(R.id.settings_item_label);

                // For dialog rows, the tag under R.id.setting_other_modal chooses the route. "no"
                // sends the row to showModalDialog; any other tag is matched against a fixed set
                // of names, each with its own dialog. A name outside that set does nothing.
                if (label.isShown()) {
                    // The tag is compared with "no" as a string, so the row must carry a tag under
                    // this key whenever its label is shown.
                    if(label.getTag(R.id.setting_other_modal).equals("no"))
                        showModalDialog(position);
                    else if (item.get("name") == R.string.operaciebis_martva)
                        getOperations(position);
                    else if (item.get("name") == R.string.serveris_misamarti)
                        getServer(position);
                    else if (item.get("name") == R.string.fasis_tipi)
                        getPriceTypes(position);
                    else if (item.get("name") == R.string.rs_ge)
                        getRS(position);
                    else if (item.get("name") == R.string.gadaxdis_saxeoba)
                        getPayTypes(position);
                    else if (item.get("name") == R.string.ena)
                        onChangeLanguage(position);
                } else {
                    // Rows whose label is hidden are toggle rows. If their checkbox is also
                    // hidden, the click does nothing.
                    CheckedTextView checkText = (CheckedTextView) row.findViewById(R.id.settings_checkText);
                    if (checkText.isShown()) {
                        // The view's state is flipped first, and every later step reads the new
                        // state back from the view.
                        checkText.setChecked(!checkText.isChecked());
                        // The map is updated to match the view, so items stays consistent with
                        // what is on screen when rows are recycled or redrawn.
                        item.put("chek", checkText.isChecked() ? 1 : 0);
                        
                        // Maps the row name to the setter for its parameter, passing "1" when the
                        // box is now checked and "0" otherwise. Example: a checked fasdakleba row
                        // tapped once becomes unchecked, and setDiscount("0") stores "0" under
                        // "disc". A name with no case changes only the map and view, not the
                        // stored parameter.
                        switch (item.get("name")) {
                            case R.string.RS_atvirtva:
                                setRSUpload(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.angarish_factura:
                                setDocFactura(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.avtomaturi_fasdakleba:
                                setAutoSales(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.avtomaturi_tanxis_migheba:
                                setAutoMoneyIn(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.dabrunebebis_shemowmeba:
                                setReturnCheck(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.fasdakleba:
                                setDiscount(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.fasebi_periodit:
                                setPricesByPeriod(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.fasis_shecvla:
                                setSummChange(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.gaxidvebis_chamotvirtva:
                                setOutsSync(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.kodi_da_dasaxeleba_saqonelshi:
                                setCodeAndName(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.limitis_shemowmeba:
                                setCheckLimit(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.min_fasi:
                                setMinPrice(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.myidvelebis_jgufebis_gamochena:
                                setShowCustomerGroups(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.myidvelis_agcera:
                                setCustomerInventory(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.myidvelis_damateba:
                                setCustomerAdd(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.myidvelis_davalianeba:
                                setCustomerDebtSign(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.operaciebis_cashla:
                                setOperDelete(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.parametrebis_sinqronizacia:
                                setSettingsSync(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.rs_aqtivaciis_tarigis_minicheba:
                                setRsActiveDate(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.saqonlis_jgufebis_gamochena:
                                setShowGroups(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.saqonlis_suratebi:
                                setProductImages(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.shekvetebis_minusebshi_gaxidva:
                                setOrderMinus(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.shekvetebis_rezervacia:
                                setOrderReserve(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.shekvetebis_shemocmeba:
                                setOrderCheck(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.shtrixkodit_dzebna:
                                setBarcodeFind(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.superviser_angarishgebebi:
                                setSupervizorReport(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.tanxis_gegma:
                                setAmountSchedule(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.tanxis_safudzveli:
                                setDocPayChange(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.tara:
                                setTara(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.viziti_myidveltan:
                                setCustomerVisit(!checkText.isChecked() ? "0" : "1");
                                break;
                            case R.string.yvela_myidveli:
                                setCustomersSync(!checkText.isChecked() ? "0" : "1");
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds items from scratch on each call. Rows with a checkbox get "chek" from the current
     * stored parameter; all other rows carry only "name". The maps are declared in one order but
     * added in another, and only the order of items.add decides display order and click positions.
     */
    private void setItems() {
        items = new ArrayList<HashMap<String, Integer>>();

        HashMap<String, Integer> bortisID = new HashMap<String, Integer>();
        // Rows with only a "name" entry get no "chek" key, so the click handler must reach them
        // through the label branch and never through the checkbox branch.
        bortisID.put("name", R.string.bortis_ID);

        HashMap<String, Integer> shekvetisSawyobi = new HashMap<String, Integer>();
        shekvetisSawyobi.put("name", R.string.shekvetis_sawyobi);

        HashMap<String, Integer> dabrunebisSawyobi = new HashMap<String, Integer>();
        dabrunebisSawyobi.put("name", R.string.dabrunebis_sawyobi);

        HashMap<String, Integer> distributorisID = new HashMap<String, Integer>();
        distributorisID.put("name", R.string.distributoris_ID);

        HashMap<String, Integer> serverisMisamarti = new HashMap<String, Integer>();
        serverisMisamarti.put("name", R.string.serveris_misamarti);

        HashMap<String, Integer> ena = new HashMap<String, Integer>();
        ena.put("name", R.string.ena);

        // Check widgets
        HashMap<String, Integer> fasisShecvla = new HashMap<String, Integer>();
        fasisShecvla.put("name", R.string.fasis_shecvla);
        // Integer.valueOf parses the stored text. The toggle setters only ever write "0" or "1",
        // so after any toggle the flag read back here is 0 or 1.
        fasisShecvla.put("chek", Integer.valueOf(GetDataManager().GetParamValue("summ")));


        HashMap<String, Integer> operaciebisMartva = new HashMap<String, Integer>();
        operaciebisMartva.put("name", R.string.operaciebis_martva);

        HashMap<String, Integer> tanxisSafudzveli = new HashMap<String, Integer>();
        tanxisSafudzveli.put("name", R.string.tanxis_safudzveli);
        // Reads "docPay", the same key setDocPayChange writes when this row is toggled.
        tanxisSafudzveli.put("chek", Integer.valueOf(GetDataManager().GetParamValue("docPay")));

        HashMap<String, Integer> fasisTipi = new HashMap<String, Integer>();
        fasisTipi.put("name", R.string.fasis_tipi);

        HashMap<String, Integer> fasdakleba = new HashMap<String, Integer>();
        fasdakleba.put("name", R.string.fasdakleba);
        fasdakleba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("disc")));

        HashMap<String, Integer> yvelaMyidveli = new HashMap<String, Integer>();
        yvelaMyidveli.put("name", R.string.yvela_myidveli);
        // Reads "custAll", the key setCustomersSync writes, so the checkbox shows the last toggled
        // state after the list is rebuilt.
        yvelaMyidveli.put("chek", Integer.valueOf(GetDataManager().GetParamValue("custAll")));

        HashMap<String, Integer> salarosID = new HashMap<String, Integer>();
        salarosID.put("name", R.string.salaros_ID);

        HashMap<String, Integer> jgufisID = new HashMap<String, Integer>();
        jgufisID.put("name", R.string.jgufis_ID);

        //autoMoneyIn
        HashMap<String, Integer> avtomaturiTanxisMigheba = new HashMap<String, Integer>();
        avtomaturiTanxisMigheba.put("name", R.string.avtomaturi_tanxis_migheba);
        // Reads "MonIn", which setAutoMoneyIn writes when the row is toggled.
        avtomaturiTanxisMigheba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("MonIn")));

        //rsge
        HashMap<String, Integer> rsGe = new HashMap<String, Integer>();
        // No "chek" entry, so this row goes through the label branch, which sends it to the getRS
        // multi-choice dialog by name.
        rsGe.put("name", R.string.rs_ge);


        HashMap<String, Integer> angarishFactura = new HashMap<String, Integer>();
        angarishFactura.put("name", R.string.angarish_factura);
        // Each checkbox row reads the exact key its setter writes. If a key is renamed in one
        // place only, the checkbox will no longer match the stored value.
        angarishFactura.put("chek", Integer.valueOf(GetDataManager().GetParamValue("DocFactura")));

        HashMap<String, Integer> gaxidvebisChamotvirtva = new HashMap<String, Integer>();
        gaxidvebisChamotvirtva.put("name", R.string.gaxidvebis_chamotvirtva);
        gaxidvebisChamotvirtva.put("chek", Integer.valueOf(GetDataManager().GetParamValue("outsSync")));

        HashMap<String, Integer> avtomaturiFasdakleba = new HashMap<String, Integer>();
        avtomaturiFasdakleba.put("name", R.string.avtomaturi_fasdakleba);
        avtomaturiFasdakleba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("sales")));

        HashMap<String, Integer> myidvelisDavalianeba = new HashMap<String, Integer>();
        myidvelisDavalianeba.put("name", R.string.myidvelis_davalianeba);
        myidvelisDavalianeba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("custDebtState")));

        HashMap<String, Integer> kodiDaDasaxeleba = new HashMap<String, Integer>();
        kodiDaDasaxeleba.put("name", R.string.kodi_da_dasaxeleba_saqonelshi);
        kodiDaDasaxeleba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("CodeAndName")));

        HashMap<String, Integer> shekvetebisMinusebshi = new HashMap<String, Integer>();
        shekvetebisMinusebshi.put("name", R.string.shekvetebis_minusebshi_gaxidva);
        // Reads "OrderMinus", matching setOrderMinus.
        shekvetebisMinusebshi.put("chek", Integer.valueOf(GetDataManager().GetParamValue("OrderMinus")));

        HashMap<String, Integer> operaciebisCashla = new HashMap<String, Integer>();
        operaciebisCashla.put("name", R.string.operaciebis_cashla);
        operaciebisCashla.put("chek", Integer.valueOf(GetDataManager().GetParamValue("operDelete")));


        HashMap<String, Integer> saqonlisJgufebisGamochena = new HashMap<String, Integer>();
        saqonlisJgufebisGamochena.put("name", R.string.saqonlis_jgufebis_gamochena);
        saqonlisJgufebisGamochena.put("chek", Integer.valueOf(GetDataManager().GetParamValue("showGroups")));

        HashMap<String, Integer> myidvelebisJgufebisGamochena = new HashMap<String, Integer>();
        myidvelebisJgufebisGamochena.put("name", R.string.myidvelebis_jgufebis_gamochena);
        // Reads "showCustomerGroups", matching setShowCustomerGroups.
        myidvelebisJgufebisGamochena.put("chek", Integer.valueOf(GetDataManager().GetParamValue("showCustomerGroups")));

        HashMap<String, Integer> parolisShecvla = new HashMap<String, Integer>();
        parolisShecvla.put("name", R.string.parolis_shecvla);

        HashMap<String, Integer> gadaxdisSaxeoba = new HashMap<String, Integer>();
        gadaxdisSaxeoba.put("name", R.string.gadaxdis_saxeoba);

        HashMap<String, Integer> myidvelisAgcera = new HashMap<String, Integer>();
        myidvelisAgcera.put("name", R.string.myidvelis_agcera);
        myidvelisAgcera.put("chek", Integer.valueOf(GetDataManager().GetParamValue("custInv")));

        HashMap<String, Integer> shekvetebisShemocmeba = new HashMap<String, Integer>();
        shekvetebisShemocmeba.put("name", R.string.shekvetebis_shemocmeba);
        // Reads "orderRestCheck", which setOrderCheck writes when the row is toggled.
        shekvetebisShemocmeba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("orderRestCheck")));


        HashMap<String, Integer> shekvetebisRezervacia = new HashMap<String, Integer>();
        shekvetebisRezervacia.put("name", R.string.shekvetebis_rezervacia);
        shekvetebisRezervacia.put("chek", Integer.valueOf(GetDataManager().GetParamValue("orderReserve")));

        HashMap<String, Integer> vizitiMyidveltan = new HashMap<String, Integer>();
        vizitiMyidveltan.put("name", R.string.viziti_myidveltan);
        vizitiMyidveltan.put("chek", Integer.valueOf(GetDataManager().GetParamValue("custVisit")));

        HashMap<String, Integer> myidvelisDamateba = new HashMap<String, Integer>();
        myidvelisDamateba.put("name", R.string.myidvelis_damateba);
        myidvelisDamateba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("custAdd")));

        HashMap<String, Integer> limitisShemowmeba = new HashMap<String, Integer>();
        limitisShemowmeba.put("name", R.string.limitis_shemowmeba);
        // Reads "check_limit", matching setCheckLimit.
        limitisShemowmeba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("check_limit")));

        HashMap<String, Integer> dabrunebebisShemowmeba = new HashMap<String, Integer>();
        dabrunebebisShemowmeba.put("name", R.string.dabrunebebis_shemowmeba);
        dabrunebebisShemowmeba.put("chek", Integer.valueOf(GetDataManager().GetParamValue("check_return")));

        HashMap<String, Integer> tanxisDamrgvaleba = new HashMap<String, Integer>();
        // A text row with no flag. Clicking it opens showSetingsTextDialog, which reads and writes
        // "round".
        tanxisDamrgvaleba.put("name", R.string.tanxis_damrgvaleba);


        HashMap<String, Integer> minFasi = new HashMap<String, Integer>();
        minFasi.put("name", R.string.min_fasi);
        minFasi.put("chek", Integer.valueOf(GetDataManager().GetParamValue("minPrice")));


        HashMap<String, Integer> shtrixkoditDzebna = new HashMap<String, Integer>();
        shtrixkoditDzebna.put("name", R.string.shtrixkodit_dzebna);
        shtrixkoditDzebna.put("chek", Integer.valueOf(GetDataManager().GetParamValue("BarcodeFind")));

        HashMap<String, Integer> rsAqtivaciisTarigis = new HashMap<String, Integer>();
        rsAqtivaciisTarigis.put("name", R.string.rs_aqtivaciis_tarigis_minicheba);
        // Reads "RsActiveDate", matching setRsActiveDate.
        rsAqtivaciisTarigis.put("chek", Integer.valueOf(GetDataManager().GetParamValue("RsActiveDate")));

        HashMap<String, Integer> jgufebisMartva = new HashMap<String, Integer>();
        // A multi-choice row with no flag. Its choices come from OnSettingsTask, and picks are
        // stored under "GroupsOper".
        jgufebisMartva.put("name", R.string.jgufebis_martva);


        HashMap<String, Integer> tara = new HashMap<String, Integer>();
        tara.put("name", R.string.tara);
        tara.put("chek", Integer.valueOf(GetDataManager().GetParamValue("tara")));

        HashMap<String, Integer> tarasJgufi = new HashMap<String, Integer>();
        tarasJgufi.put("name", R.string.taras_jgufi);

        HashMap<String, Integer> parametrebisSinqronizacia = new HashMap<String, Integer>();
        parametrebisSinqronizacia.put("name", R.string.parametrebis_sinqronizacia);
        // Reads "SettingsSync", matching setSettingsSync.
        parametrebisSinqronizacia.put("chek", Integer.valueOf(GetDataManager().GetParamValue("SettingsSync")));

        HashMap<String, Integer> tanxisGegma = new HashMap<String, Integer>();
        tanxisGegma.put("name", R.string.tanxis_gegma);
        tanxisGegma.put("chek", Integer.valueOf(GetDataManager().GetParamValue("schedule")));

        HashMap<String, Integer> superviserAngarishgebebi = new HashMap<String, Integer>();
        superviserAngarishgebebi.put("name", R.string.superviser_angarishgebebi);
        superviserAngarishgebebi.put("chek", Integer.valueOf(GetDataManager().GetParamValue("supervisorReports")));

        HashMap<String, Integer> saqonlisSuratebi = new HashMap<String, Integer>();
        saqonlisSuratebi.put("name", R.string.saqonlis_suratebi);
        // Reads "product_images", matching setProductImages.
        saqonlisSuratebi.put("chek", Integer.valueOf(GetDataManager().GetParamValue("product_images")));

        HashMap<String, Integer> fasdaklebisLimiti = new HashMap<String, Integer>();
        // A text row whose value is kept under "sales_limit" through setSalesLimit and
        // getSalesLimit.
        fasdaklebisLimiti.put("name", R.string.fasdaklebis_limiti);

        HashMap<String, Integer> fasebiPeriodit = new HashMap<String, Integer>();
        // The raw value is read once so it can be checked for empty before parsing.
        String pricesByPeriod = GetDataManager().GetParamValue("prices_by_period");
        fasebiPeriodit.put("name", R.string.fasebi_periodit);
        // This is the only row that maps an empty stored value to 0 before parsing: an empty
        // "prices_by_period" shows as unchecked, and "1" shows as checked.
        fasebiPeriodit.put("chek", Integer.valueOf(pricesByPeriod.isEmpty() ? "0" : pricesByPeriod));



        // Display order starts here. A row's index in this sequence is the position the click
        // handler and all dialogs use to find it.
        items.add(bortisID);
        items.add(shekvetisSawyobi);
        items.add(dabrunebisSawyobi);
        items.add(salarosID);
        items.add(jgufisID);
        items.add(fasisTipi);
        items.add(gadaxdisSaxeoba);
        items.add(rsGe);
        items.add(rsAqtivaciisTarigis);
        items.add(fasisShecvla);
        items.add(tanxisSafudzveli);
        items.add(fasdakleba);
        items.add(yvelaMyidveli);
        items.add(operaciebisMartva);
        items.add(avtomaturiTanxisMigheba);
        items.add(angarishFactura);
        items.add(gaxidvebisChamotvirtva);
        items.add(parametrebisSinqronizacia);
        items.add(avtomaturiFasdakleba);
        items.add(fasdaklebisLimiti);
        items.add(fasebiPeriodit);
        items.add(myidvelisDavalianeba);
        items.add(kodiDaDasaxeleba);
        items.add(shekvetebisMinusebshi);
        items.add(saqonlisJgufebisGamochena);
        items.add(myidvelebisJgufebisGamochena);
        items.add(operaciebisCashla);
        items.add(myidvelisAgcera);
        items.add(shekvetebisShemocmeba);
        items.add(shekvetebisRezervacia);
        items.add(vizitiMyidveltan);
        items.add(myidvelisDamateba);
        items.add(limitisShemowmeba);
        items.add(dabrunebebisShemowmeba);
        items.add(tanxisDamrgvaleba);
        items.add(minFasi);
        items.add(shtrixkoditDzebna);
        items.add(jgufebisMartva);
        items.add(parolisShecvla);
        items.add(tara);
        items.add(tarasJgufi);
        items.add(tanxisGegma);
        items.add(superviserAngarishgebebi);
        items.add(saqonlisSuratebi);

    }

    /**
     * The EditText-based setters store the field's current text as typed, with no trimming or
     * parsing. The String-based setters store the "0" or "1" chosen by the row click handler.
     */
    private void setBortID(EditText txt) {
        GetDataManager().SetParamValue("user", txt.getText().toString());
    }

    /**
     * Stores the new distributor id, then at once builds a SyncModule bound to this activity and
     * asks it to sync that same id. The value is saved before the sync call, so the stored value
     * is the one SyncDistributor runs against.
     */
    private void setDistributorID(EditText txt) {
        GetDataManager().SetParamValue("distributorID", txt.getText().toString());
        SyncModule sync = new SyncModule(GetDataManager(), SettingsActivity.this);
        sync.SyncDistributor(txt.getText().toString());
    }

    private void setCashID(EditText txt) {
        GetDataManager().SetParamValue("cashID", txt.getText().toString());
    }

    private void setGroupID(EditText txt) {
        GetDataManager().SetParamValue("groupID", txt.getText().toString());
    }

    /**
     * Writes "tara", the key setItems reads for this row's checkbox.
     */
    private void setTara(String val) {
        GetDataManager().SetParamValue("tara", val);
    }

    /**
     * Stores the group text under "GroupTara", the same key OnSettingsTask writes when a group is
     * picked from the fetched list.
     */
    private void setTaraGroup(EditText txt) {
        GetDataManager().SetParamValue("GroupTara", txt.getText().toString());
    }

    private void setSummChange(String val) {
        GetDataManager().SetParamValue("summ", val);
    }

    private void setDocPayChange(String val) {
        GetDataManager().SetParamValue("docPay", val);
    }

    /**
     * Shared by the shekvetis_sawyobi and sawyobis_ID cases of the text dialog. It writes
     * "storeID", which the multi-choice store dialog keeps as a comma-separated id list.
     */
    private void setStoreID(EditText txt) {
        GetDataManager().SetParamValue("storeID", txt.getText().toString());
    }

    /**
     * Stores the text under "returnStore", the key the single-choice return-store dialog also
     * writes.
     */
    private void setReturnStoreID(EditText txt) {
        GetDataManager().SetParamValue("returnStore", txt.getText().toString());
    }

    private void setDiscount(String val) {
        GetDataManager().SetParamValue("disc", val);
    }

    private void setBarcodeFind(String val) {
        GetDataManager().SetParamValue("BarcodeFind", val);
    }

    /**
     * Writes "RSupload" as a single value. getRS reads the same key as a comma-separated list and
     * writes it back joined by commas.
     */
    private void setRSUpload(String val) {
        GetDataManager().SetParamValue("RSupload", val);
    }

    private void setCustomersSync(String val) {
        GetDataManager().SetParamValue("custAll", val);
    }

    private void setDocFactura(String val) {
        GetDataManager().SetParamValue("DocFactura", val);
    }

    private void setAutoMoneyIn(String val) {
        GetDataManager().SetParamValue("MonIn", val);
    }

    private void setOutsSync(String val) {
        GetDataManager().SetParamValue("outsSync", val);
    }

    private void setAutoSales(String val) {
        GetDataManager().SetParamValue("sales", val);
    }

    private void setOperDelete(String val) {
        GetDataManager().SetParamValue("operDelete", val);
    }

    private void setCustomerDebtSign(String val) {
        GetDataManager().SetParamValue("custDebtState", val);
    }

    /**
     * Writes "SettingsSync", read back by setItems for the parametrebis_sinqronizacia row.
     */
    private void setSettingsSync(String val) {
        GetDataManager().SetParamValue("SettingsSync", val);
    }

    private void setAmountSchedule(String val) {
        GetDataManager().SetParamValue("schedule", val);
    }

    private void setSupervizorReport(String val) {
        GetDataManager().SetParamValue("supervisorReports", val);
    }

    private void setProductImages(String val) {
        GetDataManager().SetParamValue("product_images", val);
    }

    /**
     * Stores "0" or "1". setItems maps an empty value for this key to 0 before parsing it.
     */
    private void setPricesByPeriod(String val) {
        GetDataManager().SetParamValue("prices_by_period", val);
    }

    private void setRsActiveDate(String val) {
        GetDataManager().SetParamValue("RsActiveDate", val);
    }

    private void setWiFiPrinter(String val) {
        GetDataManager().SetParamValue("WiFiPrinter", val);
    }

    private void setCodeAndName(String val) {
        GetDataManager().SetParamValue("CodeAndName", val);
    }

    private void setOrderMinus(String val) {
        GetDataManager().SetParamValue("OrderMinus", val);
    }

    private void setOrderReserve(String val) {
        GetDataManager().SetParamValue("orderReserve", val);
    }

    private void setShowGroups(String val) {
        GetDataManager().SetParamValue("showGroups", val);
    }

    private void setShowCustomerGroups(String val) {
        GetDataManager().SetParamValue("showCustomerGroups", val);
    }

    /**
     * Stores the field text unchanged under "sPass". getParolChange switches the field to plain
     * text input, so the digit-only filter does not apply to it.
     */
    private void setParolChange(EditText txt) {
        GetDataManager().SetParamValue("sPass", txt.getText().toString());
    }

    private void setCustomerInventory(String val) {
        GetDataManager().SetParamValue("custInv", val);
    }

    private void setOrderCheck(String val) {
        GetDataManager().SetParamValue("orderRestCheck", val);
    }

    private void setReturnCheck(String val) {
        GetDataManager().SetParamValue("check_return", val);
    }

    private void setCustomerVisit(String val) {
        GetDataManager().SetParamValue("custVisit", val);
    }

    private void setCustomerAdd(String val) {
        GetDataManager().SetParamValue("custAdd", val);
    }

    private void setCheckLimit(String val) {
        GetDataManager().SetParamValue("check_limit", val);
    }

    private void setMinPrice(String val) {
        GetDataManager().SetParamValue("minPrice", val);
    }

    /**
     * Stores the text under "round". The dialog's digit filter applies to this field unless its
     * input type is TYPE_CLASS_TEXT.
     */
    private void setSummRound(EditText txt) {
        GetDataManager().SetParamValue("round", txt.getText().toString());
    }

    /**
     * Stores the text under "sales_limit". getSalesLimit reads the same key to prefill the field.
     */
    private void setSalesLimit(EditText txt) {
        GetDataManager().SetParamValue("sales_limit", txt.getText().toString());
    }

    /**
     * Shows a one-field dialog titled with the row's name resource. Saving dispatches on that name
     * to an EditText setter. After show() the field is prefilled by the matching getter, the
     * cursor is moved to the end, and the keyboard is opened.
     */
    private void showSetingsTextDialog(final int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The inflated view holds the single input field used by both the save handler and the
        // prefill step.
        View textview = inflater.inflate(R.layout.settings_dialog, (ViewGroup) findViewById(R.id.settings_modal_dialog), true);

        final EditText eText = (EditText) textview.findViewById(R.id.txtSettingsInput);
        eText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Unless the field's input type is TYPE_CLASS_TEXT, any text that is not all
                // digits loses its last character. setText runs this listener again, so it repeats
                // until the text is empty or all digits. Example: "12a" becomes "12"; a pasted
                // "1a2" becomes "1a" and then "1".
                if (eText.getInputType() != InputType.TYPE_CLASS_TEXT)
                    if (!s.toString().isEmpty() && !s.toString().matches("\\d+"))
                        eText.setText(s.toString().substring(0, s.toString().length() - 1));
            }

            public void	beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void	onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // The title uses the same row name resource that the save and prefill switches dispatch
        // on.
        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog).setTitle(getResources().getString(items.get(position).get("name"))).setView(textview)
                .setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Looks the row up again by position, so items must not have been rebuilt
                        // since the dialog opened. A name with no case saves nothing, but the
                        // keyboard is still hidden.
                        switch (items.get(position).get("name")) {
                            case R.string.bortis_ID:
                                setBortID(eText);
                                break;
                            case R.string.fasdaklebis_limiti:
                                setSalesLimit(eText);
                                break;
                            case R.string.dabrunebis_sawyobi:
                                setReturnStoreID(eText);
                                break;
                            case R.string.distributoris_ID:
                                setDistributorID(eText);
                                break;
                            case R.string.jgufis_ID:
                                setGroupID(eText);
                                break;
                            case R.string.parolis_shecvla:
                                setParolChange(eText);
                                break;
                            case R.string.salaros_ID:
                                setCashID(eText);
                                break;
                            case R.string.shekvetis_sawyobi:
                                setStoreID(eText);
                                break;
                            case R.string.tanxis_damrgvaleba:
                                setSummRound(eText);
                                break;
                            case R.string.taras_jgufi:
                                setTaraGroup(eText);
                                break;
                            // sawyobis_ID shares setStoreID with shekvetis_sawyobi, so both write
                            // "storeID".
                            case R.string.sawyobis_ID:
                                setStoreID(eText);
                                break;
                        }

                        // The keyboard is hidden after saving, whichever setter ran.
                        ShowHideKeyboard(false,eText);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowHideKeyboard(false,eText);
                        // Closing stores nothing; the stored value stays as it was before the
                        // dialog opened.
                        dialog.cancel();
                    }
                }).create();
        alertDialog.show();

        // Prefill runs after show(), against the same row name. getStoreID and getParolChange
        // switch the input type to TYPE_CLASS_TEXT before setting the text, so the digit filter
        // lets commas and letters through for those two fields.
        switch (items.get(position).get("name")) {
            case R.string.bortis_ID:
                getBortID(eText);
                break;
            case R.string.fasdaklebis_limiti:
                getSalesLimit(eText);
                break;
            case R.string.shekvetis_sawyobi:
                getStoreID(eText);
                break;
            case R.string.dabrunebis_sawyobi:
                getReturnStoreID(eText);
                break;
            case R.string.distributoris_ID:
                getDistributorID(eText);
                break;
            case R.string.jgufis_ID:
                getGroupID(eText);
                break;
            case R.string.parolis_shecvla:
                getParolChange(eText);
                break;
            case R.string.salaros_ID:
                getCashID(eText);
                break;
            case R.string.tanxis_damrgvaleba:
                getSummRound(eText);
                break;
            case R.string.taras_jgufi:
                getTaraGroup(eText);
                break;
        }

        // Puts the cursor after the prefilled text, so typing appends to the stored value.
        eText.setSelection(eText.getText().length());
        ShowHideKeyboard(true,eText);
    }

    /**
     * Routes rows whose tag is "no". parolis_shecvla, tanxis_damrgvaleba and fasdaklebis_limiti go
     * straight to the text dialog. The other listed names start an OnSettingsTask, passing the
     * name id first and the row position second, the order doInBackground reads them in. A name
     * not listed does nothing.
     */
    private void showModalDialog(final int position) {
        switch (items.get(position).get("name")) {
            case R.string.bortis_ID:
                // Each task instance is started once with execute, so every click creates a new
                // task.
                new OnSettingsTask().execute(R.string.bortis_ID, position);
                break;
            case R.string.dabrunebis_sawyobi:
                new OnSettingsTask().execute(R.string.dabrunebis_sawyobi, position);
                break;
            case R.string.distributoris_ID:
                new OnSettingsTask().execute(R.string.distributoris_ID, position);
                break;
            case R.string.jgufebis_martva:
                new OnSettingsTask().execute(R.string.jgufebis_martva, position);
                break;
            case R.string.jgufis_ID:
                new OnSettingsTask().execute(R.string.jgufis_ID, position);
                break;
            case R.string.parolis_shecvla:
                showSetingsTextDialog(position);
                break;
            case R.string.salaros_ID:
                new OnSettingsTask().execute(R.string.salaros_ID, position);
                break;
            case R.string.shekvetis_sawyobi:
                new OnSettingsTask().execute(R.string.shekvetis_sawyobi, position);
                break;
            case R.string.tanxis_damrgvaleba:
                showSetingsTextDialog(position);
                break;
            case R.string.taras_jgufi:
                new OnSettingsTask().execute(R.string.taras_jgufi, position);
                break;
            case R.string.fasdaklebis_limiti:
                showSetingsTextDialog(position);
                break;
        }
    }

    /**
     * The getters below copy one stored parameter into the field. They pair with the setter for
     * the same key.
     */
    private void getBortID(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("user"));
    }

    private void getStoreID(EditText txt) {
        // Store ids are kept as a comma-separated list. Switching to plain text input keeps the
        // digit-only filter from stripping the commas.
        txt.setInputType(InputType.TYPE_CLASS_TEXT);
        txt.setText(GetDataManager().GetParamValue("storeID"));
    }

    private void getReturnStoreID(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("returnStore"));
    }

    private void getGroupID(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("groupID"));
    }

    private void getTaraGroup(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("GroupTara"));
    }

    private void getDistributorID(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("distributorID"));
    }

    private void getCashID(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("cashID"));
    }

    private void getSummRound(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("round"));
    }

    private void getSalesLimit(EditText txt) {
        txt.setText(GetDataManager().GetParamValue("sales_limit"));
    }

    private void getParolChange(EditText txt) {
        // Plain text input lets the stored value keep non-digit characters when it is shown and
        // edited.
        txt.setInputType(InputType.TYPE_CLASS_TEXT);
        txt.setText(GetDataManager().GetParamValue("sPass"));
    }

    /**
     * Shows a multi-choice dialog over the first six comma-separated flags in "oper". There is no
     * save button: each tick updates opers in place and at once rewrites "oper" by joining opers
     * with commas. Entries after the sixth are kept because the whole array is rejoined.
     */
    private void getOperations(final int position) {
        // The stored value must split into at least six entries, because the array literal below
        // reads indexes 0 to 5.
        final String[] opers = GetDataManager().GetParamValue("oper").split(",");

        // Builds the initial checked states from the stored flags, one per operation name below,
        // in the same order.
        boolean[] is_true = {
                opers[0].contentEquals("1"),
                opers[1].contentEquals("1"),
                opers[2].contentEquals("1"),
                opers[3].contains("1"),
                opers[4].contains("1"),
                opers[5].contains("1")
        };

        // The names are listed in the same order as the flags, so dialog index n shows and updates
        // opers[n].
        CharSequence[] operNames = {
                getResources().getString(R.string.gayidvebi),
                getResources().getString(R.string.shekvetebi),
                getResources().getString(R.string.migebuli_tanxebi),
                getResources().getString(R.string.dabrunebebis_sia),
                getResources().getString(R.string.gadatanebi),
                getResources().getString(R.string.shekveta_sawyobshi)
        };
        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog).setTitle(getResources().getString(items.get(position).get("name")))
                .setMultiChoiceItems(operNames, is_true, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface op, int which, boolean isChecked) {
                        // Each case sets opers[which] for which 0 to 5. Example: stored
                        // "1,0,1,0,0,1" with index 1 ticked becomes "1,1,1,0,0,1".
                        switch (which) {
                            case 0:
                                opers[0] = !isChecked ? "0" : "1";
                                break;
                            case 1:
                                opers[1] = !isChecked ? "0" : "1";
                                break;
                            case 2:
                                opers[2] = !isChecked ? "0" : "1";
                                break;
                            case 3:
                                opers[3] = !isChecked ? "0" : "1";
                                break;
                            case 4:
                                opers[4] = !isChecked ? "0" : "1";
                                break;
                            case 5:
                                opers[5] = !isChecked ? "0" : "1";
                                break;
                        }
                        // The parameter is rewritten after each single tick, so closing the dialog
                        // needs no extra step.
                        GetDataManager().SetParamValue("oper", Functions.join(opers, ","));
                    }
                })
                .setIcon(android.R.drawable.ic_menu_more)
                .setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Single-choice dialog over Functions.getPayTypes. The stored "payType" index is parsed to
     * preselect a row. Picking a row stores its index as text and closes the dialog, so the stored
     * value is a position in that array rather than a name.
     */
    private void getPayTypes(final int position) {
        // The stored value must parse as an integer here, since it is used directly as the checked
        // index.
        final int pay = Integer.valueOf(GetDataManager().GetParamValue("payType"));

        String[] payTypes = Functions.getPayTypes(getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog);
        AlertDialog alert = builder.setTitle(getResources().getString(items.get(position).get("name"))).setIcon(android.R.drawable.ic_menu_more)
                .setSingleChoiceItems(payTypes, pay,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int item) {
                                // The index is stored, so reordering the pay-type array changes
                                // what a saved value means.
                                GetDataManager().SetParamValue("payType", String.valueOf(item));
                                dialog.dismiss();
                            }
                        }).create();
        alert.show();
    }

    /**
     * Shows the languages array with the parsed "lang" index preselected and stores the chosen
     * index as text. The position argument is not read, and this method takes no further action
     * after storing.
     */
    private void onChangeLanguage(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog);
        AlertDialog alert = builder.setTitle(R.string.ena)
                .setSingleChoiceItems(
                        R.array.languages,
                        Integer.parseInt(GetDataManager().GetParamValue("lang")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Stores the chosen index in the languages array, not a language
                                // code.
                                GetDataManager().SetParamValue("lang", String.valueOf(item));
                                dialog.dismiss();
                            }
                        }).create();
        alert.show();
    }

    /**
     * Lists price types from the prices table, ordered by _id, leaving out the row whose name
     * equals the literal in the query. The dialog owns the cursor and closes it on its button or
     * on cancel. An empty result closes the cursor at once and shows a toast instead of a dialog.
     */
    private void getPriceTypes(final int position) {
        final Cursor priceCursor = GetDataManager().GetCursor("select _id,name from prices where name != 'მინ ფასი' order by _id asc");
        if (priceCursor.moveToFirst()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the view is attached only through setView on the dialog.
            View setupPricetypes = inflater.inflate(R.layout.pricetypes_dialog, null, true);

            String id = GetDataManager().GetParamValue("priceId");
            // A missing or empty "priceId" counts as 0 when choosing which row to preselect.
            int idPrice = (id == null || id.isEmpty()) ? 0 : Integer.valueOf(id);

            AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog)
                    .setTitle(getResources().getString(items.get(position).get("name"))).setIcon(android.R.drawable.ic_menu_more).setView(setupPricetypes)
                    .setPositiveButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The cursor stays open while the dialog is on screen, because the
                            // adapter reads from it. It is closed only once the dialog is finished
                            // with.
                            priceCursor.close();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            priceCursor.close();
                        }
                    }).create();
            // The list and checkbox are wired after show(), on the view that was passed to
            // setView.
            alertDialog.show();

            ListView lvPricetype = (ListView) setupPricetypes.findViewById(R.id.lvDefpriceType);
            CheckBox priceTypeCheck = (CheckBox) setupPricetypes.findViewById(R.id.chkEnablePriceypes);

            // SimpleCursorAdapter takes row ids from the cursor's _id column, which the query
            // selects. That lets item ids be matched to stored price ids.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, priceCursor, new String[]{"name"}, new int[]{android.R.id.text1});

            lvPricetype.setAdapter(adapter);
            // Functions.getAdapterPositionById turns the stored price id into a list position
            // before the row is marked as checked.
            lvPricetype.setItemChecked(Functions.getAdapterPositionById(adapter, idPrice), true);
            // The checkbox is shown checked when "priceType" is "0". Toggling it writes "0" when
            // checked and "1" when unchecked, so the stored value is the reverse of the checkbox
            // state.
            priceTypeCheck.setChecked(GetDataManager().GetParamValue("priceType").contentEquals("0"));

            priceTypeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    GetDataManager().SetParamValue("priceType", isChecked ? "0" : "1");
                }
            });

            lvPricetype.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the clicked row's _id, not its position. Example: clicking the second
                    // row, whose _id is 4, stores "4".
                    GetDataManager().SetParamValue("priceId", String.valueOf(id));
                }
            });
        } else {
            priceCursor.close();
            Toast.makeText(this, getString(R.string.fasis_tipebi_carielia), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Server dialog with a checkbox and two text fields. Saving writes "isDynamicIP",
     * "serviceAddr" and "servUniqueCode" in that order, then starts GetLicense only if a
     * distributor id is already stored.
     */
    private void getServer(final int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.settings_server, (ViewGroup) findViewById(R.id.linearLayoutSettingsServer), true);

        final CheckBox statCheck = (CheckBox) view.findViewById(R.id.checkIsStaticIp);
        final EditText serverName = (EditText) view.findViewById(R.id.txtSettServerName);
        final EditText uniqueCode = (EditText) view.findViewById(R.id.txtSettServerUnique);

        // Checking the box disables the server name field, and unchecking it enables the field
        // again.
        statCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                serverName.setEnabled(!isChecked);
            }
        });

        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog).setTitle(getResources().getString(items.get(position).get("name"))).setView(view)
                .setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A checked box is stored as "1". The field text is saved even while the
                        // field is disabled.
                        GetDataManager().SetParamValue("isDynamicIP", statCheck.isChecked() ? "1" : "0");
                        GetDataManager().SetParamValue("serviceAddr", serverName.getText().toString());
                        GetDataManager().SetParamValue("servUniqueCode", uniqueCode.getText().toString());

                        // The license check runs only when "distributorID" is not empty, and only
                        // after all three server values have been stored.
                        if(!GetDataManager().GetParamValue("distributorID").isEmpty()) {
                            new GetLicense().execute();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.show();

        // Prefill runs after show(). With "isDynamicIP" equal to "1", the box is checked and the
        // name field is disabled and not filled, so saving without edits writes whatever text the
        // field then holds to "serviceAddr".
        if (GetDataManager().GetParamValue("isDynamicIP").contentEquals("1")) {
            statCheck.setChecked(true);
            serverName.setEnabled(false);
        } else {
            serverName.setText(GetDataManager().GetParamValue("serviceAddr"));
        }

        // The unique code is prefilled in both cases.
        uniqueCode.setText(GetDataManager().GetParamValue("servUniqueCode"));
    }

    /**
     * Shows three checkboxes. The first two reflect the first two comma-separated flags in
     * "RSupload", and the third reflects the separate "MoveRsUpload" value. Every tick rewrites
     * "RSupload" from rs, including a tick on the third box, which also writes "MoveRsUpload".
     */
    private void getRS(final int position) {
        // "RSupload" must split into at least two entries, because indexes 0 and 1 are read below.
        final String[] rs = GetDataManager().GetParamValue("RSupload").split(",");

        final String moveRsUpload = GetDataManager().GetParamValue("MoveRsUpload");
        boolean[] is_true = {
                rs[0].contentEquals("1"),
                rs[1].contentEquals("1"),
                moveRsUpload.contentEquals("1")
        };

        CharSequence[] rsNames = {
                getString(R.string.RS_atvirtva),
                getString(R.string.rs_gauqmeba),
                getString(R.string.gadatanis_RS_atvirtva)
        };
        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog)
                .setTitle(items.get(position).get("name").intValue())
                .setMultiChoiceItems(rsNames, is_true, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        switch (which) {
                            case 0:
                                // Example: stored "1,0" with the second box ticked makes rs
                                // ["1","1"], which is stored as "1,1".
                                rs[0] = !isChecked ? "0" : "1";
                                break;
                            case 1:
                                rs[1] = !isChecked ? "0" : "1";
                                break;
                            case 2:
                                // The third box has its own key and does not change rs. "RSupload"
                                // is still rewritten unchanged just after.
                                GetDataManager().SetParamValue("MoveRsUpload", !isChecked ? "0" : "1");
                                break;
                        }
                        GetDataManager().SetParamValue("RSupload", Functions.join(rs, ","));
                    }
                })
                .setIcon(android.R.drawable.ic_menu_more)
                .setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    // Loads the choices for a setting in the background and shows a selection dialog
    private class OnSettingsTask extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>>{
        /**
         * Row position passed as the second execute argument. onPostExecute uses it to open the
         * text dialog when the result is null.
         */
        private int mPosition = -1;
        /**
         * Row name resource id passed as the first execute argument. It picks both the fetch call
         * and how the result dialog reads and writes values.
         */
        private int mSign = -1;


        /**
         * Created with the task, which is constructed on the UI thread inside click handlers. It
         * is shown before the fetch and dismissed when the result arrives.
         */
        private ProgressDialog mDialog = new ProgressDialog(SettingsActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Integer... integers) {
            // Both fields are set here and read in onPostExecute, which AsyncTask runs only after
            // doInBackground returns.
            mPosition = integers[1];
            mSign = integers[0];

            // A SyncModule bound to the application context, since this method runs off the UI
            // thread.
            SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());

            // bortis_ID fetches stores with false; the two store rows fetch with true. The three
            // group rows share one group fetch. Any sign not listed returns null, and that null
            // makes onPostExecute open the text dialog.
            switch (mSign) {
                case R.string.bortis_ID:
                    return sync.GetStores(false);
                case R.string.dabrunebis_sawyobi:
                case R.string.shekvetis_sawyobi:
                    return sync.GetStores(true);
                case R.string.distributoris_ID:
                    return sync.GetDistributors();
                case R.string.jgufebis_martva:
                case R.string.jgufis_ID:
                case R.string.taras_jgufi:
                    return sync.GetGroupProducts();
                case R.string.salaros_ID:
                    return sync.GetCashes();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            // The dialog is shown before doInBackground starts, and onPostExecute dismisses it
            // whatever the result.
            mDialog.show();
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            mDialog.dismiss();
            // A null result, including any sign with no fetch case, falls back to
            // showSetingsTextDialog for the same row.
            if (result != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog);
                // -1 leaves the single-choice list with no row preselected, which is what happens
                // when a sign has no case below or the stored id is not in result.
                int current = -1;
                
                // Finds where the currently stored id sits in the fetched list, so the
                // single-choice dialog opens on it. The two multi-choice signs have no case here
                // because they compute their own checked states.
                switch (mSign) {
                    case R.string.bortis_ID:
                        current = Functions.getArrayListPosition(result, GetDataManager().GetParamValue("user"));
                        break;
                    case R.string.dabrunebis_sawyobi:
                        current = Functions.getArrayListPosition(result, GetDataManager().GetParamValue("returnStore"));
                        break;
                    case R.string.distributoris_ID:
                        current = Functions.getArrayListPosition(result, GetDataManager().GetParamValue("distributorID"));
                        break;
                    case R.string.jgufis_ID:
                        current = Functions.getArrayListPosition(result, GetDataManager().GetParamValue("groupID"));
                        break;
                    case R.string.salaros_ID:
                        current = Functions.getArrayListPosition(result, GetDataManager().GetParamValue("cashID"));
                        break;
                    case R.string.taras_jgufi:
                        current = Functions.getArrayListPosition(result, GetDataManager().GetParamValue("GroupTara"));
                        break;
                }

                // Two signs get multi-choice dialogs that store a comma-separated id list. Every
                // other sign that reaches here gets a single-choice dialog.
                if (mSign == R.string.shekvetis_sawyobi || mSign == R.string.jgufebis_martva) {
                    // stores
                    if (mSign == R.string.shekvetis_sawyobi) {
                        // Clear the store list if it contains 0
                        if(Functions.storeContains(GetDataManager().GetParamValue("storeID").split(","), "0"))
                            GetDataManager().SetParamValue("storeID", "");

                        // Java's split turns an empty stored value into [""], which matches no
                        // fetched id, so every box starts unchecked.
                        final String[] params = GetDataManager().GetParamValue("storeID").split(",");

                        // One checked flag per fetched row, true when that row's "id" is in the
                        // stored list.
                        boolean[] is_true = new boolean[result.size()];
                        for(int j = 0; j < result.size(); j++)
                            is_true[j] = Functions.storeContains(params, result.get(j).get("id"));

                        builder.setMultiChoiceItems(Functions.SettingsArrayToCharSequence(result), is_true, new DialogInterface.OnMultiChoiceClickListener() {
                            // Holds the id list between clicks. It starts as params on the first
                            // click and is re-read from "storeID" after each write, so every click
                            // works on the last stored list.
                            String[] p = null;
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if(p == null)
                                    p = params;

                                // Stays empty unless one of the two branches below builds a new
                                // list.
                                String value = "";

                                // Add value
                                if(!Functions.storeContains(p, result.get(which).get("id")))
                                    value = Functions.join(p, ",") + "," + result.get(which).get("id");
                                // Remove value or set default
                                else if(!isChecked) {
                                    // remove selected value from main params
                                    p = Functions.remove(p, result.get(which).get("id"));
                                    // Removal leaves a leading comma, which is stripped before
                                    // storing. Example: p ["5","7"] with "7" unticked gives ",5",
                                    // which is stored as "5".
                                    value = "," + Functions.join(p, ",");
                                }

                                // Join saved values and check
                                GetDataManager().SetParamValue("storeID", value.startsWith(",") ? value.substring(1) : value);
                                // Re-reading after the write keeps p and the stored parameter
                                // identical for the next click.
                                p = GetDataManager().GetParamValue("storeID").split(",");
                            }
                        }).setCancelable(true).create().show();
                    }
                    // groups
                    else if (mSign == R.string.jgufebis_martva) {
                        // Same add and remove logic as the store branch, but kept under
                        // "GroupsOper", and nothing is cleared first.
                        final String groupsOper = GetDataManager().GetParamValue("GroupsOper");                        
                        final String[] params = groupsOper.split(",");

                        boolean[] is_true = new boolean[result.size()];                        
                        // A blank stored value leaves every box unchecked, and no ids are looked
                        // up.
                        if(!groupsOper.trim().isEmpty())
                            for(int j = 0; j < result.size(); j++) {
                                is_true[j] = Functions.storeContains(params, result.get(j).get("id"));
                            }                        
                        else for(int j = 0; j < result.size(); j++) {
                            is_true[j] = false;
                        }
                  
                        builder.setMultiChoiceItems(Functions.SettingsArrayToCharSequence(result), is_true, new DialogInterface.OnMultiChoiceClickListener() {
                            // Like the store branch, this starts from params on the first click
                            // and is refreshed from "GroupsOper" after each write.
                            String[] p = null;
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if(p == null)
                                    p = params;

                                String value = "";

                                // Add value
                                if(!Functions.storeContains(p, result.get(which).get("id")))
                                    value = Functions.join(p, ",") + "," + result.get(which).get("id");
                                // Remove value or set default
                                else if(!isChecked) {
                                    // remove selected value from main params
                                    p = Functions.remove(p, result.get(which).get("id"));
                                    // Example: stored "3,8" with "8" unticked gives ",3", which is
                                    // stored as "3".
                                    value = "," + Functions.join(p, ",");
                                }

                                // Join saved values and check
                                GetDataManager().SetParamValue("GroupsOper", value.startsWith(",") ? value.substring(1) : value);
                                // Keeps p equal to the stored list, so a later tick adds to or
                                // removes from the latest value.
                                p = GetDataManager().GetParamValue("GroupsOper").split(",");
                            }
                        }).setCancelable(true).create().show();
                    }
                }
                else {
                    // Single-choice rows: picking a row stores its "id" under the key for mSign
                    // and closes the dialog, starting from current as the checked row.
                    builder.setSingleChoiceItems(Functions.SettingsArrayToCharSequence(result), current,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int item) {
                                    // Each fetched row is a map with an "id" entry. The
                                    // distributor case also reads "name".
                                    String id = result.get(item).get("id");

                                    switch (mSign) {
                                        case R.string.bortis_ID:
                                            GetDataManager().SetParamValue("user", id);
                                            break;
                                        case R.string.dabrunebis_sawyobi:
                                            GetDataManager().SetParamValue("returnStore", id);
                                            break;
                                        case R.string.distributoris_ID:
                                            GetDataManager().SetParamValue("distributorID", id);
                                            // The distributor's display name is stored next to its
                                            // id, so both change together.
                                            GetDataManager().SetParamValue("DistrName", result.get(item).get("name"));
                                            break;
                                        case R.string.jgufis_ID:
                                            GetDataManager().SetParamValue("groupID", id);
                                            break;
                                        case R.string.salaros_ID:
                                            GetDataManager().SetParamValue("cashID", id);
                                            break;
                                        case R.string.taras_jgufi:
                                            GetDataManager().SetParamValue("GroupTara", id);
                                            break;
                                    }

                                    // Closing on the first pick means one selection per dialog.
                                    dialog.dismiss();
                                }
                            }).setCancelable(true).create().show();
                }
            }
            else {
                // Manual entry fallback: the row's value can still be typed in when no list is
                // available.
                showSetingsTextDialog(mPosition);
            }
        }
    }

    /**
     * Runs SyncModule.CheckLicense off the UI thread behind a progress dialog. A result starting
     * with "Error:" clears the stored license key and shows the message; any other result, other
     * than null, is stored as the license key.
     */
    private class GetLicense extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog;

        public GetLicense () {
            // Created in the constructor, which runs on the UI thread inside the server dialog's
            // save handler.
            dialog = new ProgressDialog(SettingsActivity.this, R.style.FinaAlertDialog);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Reads the server parameters that the save handler wrote just before this task was
            // started.
            SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
            return sync.CheckLicense();
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.licenziis_shemocmeba));
            // Shown before the background call, and dismissed first thing in onPostExecute.
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();

            // A result is treated as an error only when its trimmed text starts with "Error:".
            // Null and empty results take the success path; an empty string is stored, and null
            // stores nothing.
            if(result == null || result.isEmpty() || !result.trim().startsWith("Error:")) {
                if(result != null)
                    GetDataManager().SetParamValue("license_key", result);
            }
            else {
                // substring(6) drops the six characters of "Error:". Example: "Error: no license"
                // shows " no license". The dialog can't be cancelled, so only the OK button closes
                // it.
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.FinaAlertDialog).setTitle(R.string.fina_title).setMessage(result.substring(6)).setCancelable(false)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The server address is cleared only when the user presses OK,
                                // after the license key has already been cleared.
                                GetDataManager().SetParamValue("serviceAddr", "");
                            }
                        }).create();

                alertDialog.show();
                // Runs right after the error dialog is shown, so the key is empty even before the
                // user responds.
                GetDataManager().SetParamValue("license_key", "");
            }
        }
    }
}
