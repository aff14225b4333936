/*
 * Builds shared dialogs: a customer action menu, a customer details sheet, date pickers that read
 * and write yyyy-MM-dd values, a sale-options dialog for pay type, pay date, price type, discount
 * and address, and a whole-number calculator. Values pass between the dialogs and the calling
 * screen through the target views' text and tags. Behaviour switches on DataManager parameters
 * read as text. The calculator keeps its inflated view and operation name in fields, so the digit
 * handler onClick only works after GetCalculator has run, and a newer calculator replaces the
 * state of an earlier one.
 */
package utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dbgenerator.DataManager;

import fina.app.main.CustomerCycleActivity;
import fina.app.main.CustomersActivity;
import fina.app.main.R;
import fina.app.reports.TaraRestActivity;

import java.util.HashMap;

import sync.SyncModule;

public class DialogsForAll implements View.OnClickListener {
    /**
     * Source of parameters, cursors and spinner adapters used by the dialogs.
     */
    private  DataManager m_Dm;
    /**
     * Used to inflate layouts and build dialogs; the GPS menu action and GetCalculator cast it to
     * CustomersActivity or Activity, so it must be one for those paths.
     */
    private Context context;
    /**
     * Operation name of the calculator opened last; onClick reads it to decide whether the 00 key
     * is allowed.
     */
    private String calcSign;
    /**
     * Calculator view from the latest GetCalculator call; onClick looks up the result field in it,
     * so digit keys act on the newest calculator.
     */
    View calc_layout;


    public DialogsForAll(Context pContext, DataManager pDm)
    {
        this.context=pContext;
        this.m_Dm=pDm;
    }

    /**
     * Shows a cancelable list of actions for the customer with the given id; when parameter "tara"
     * equals "1" the list gains an extra entry just before the close entry.
     */
    public void ShowCustomerContextMenu(final int _id)
    {
        CharSequence[] items = {context.getResources().getString(R.string.aqtivacia),
                context.getResources().getString(R.string.informacia),
                context.getResources().getString(R.string.brunva),
                "GPS",
                context.getResources().getString(R.string.daxurva) };
        // contentEquals is called on the returned value, so GetParamValue must return a non-null
        // string for "tara".
        final boolean is_tara=m_Dm.GetParamValue("tara").contentEquals("1");// Check if tare is true

        if(is_tara){
            items = new CharSequence[]{context.getResources().getString(R.string.aqtivacia),
                    context.getResources().getString(R.string.informacia),
                    context.getResources().getString(R.string.brunva),
                    "GPS",
                    context.getResources().getString(R.string.taras_nashtebi),
                    context.getResources().getString(R.string.daxurva)};
        }

        AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.FinaAlertDialog);
        builder.setCancelable(true);

        builder.setItems(items,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the position in the shown list, so index 4 is the tara entry when
                // is_tara is true and the close entry otherwise, and index 5 only occurs with the
                // longer tara list.
                switch (which)
                {
                    case 0: // make active
                        setCurCustomer(String.valueOf(_id));
                        break;
                    case 1: // about
                        ShowCustomerDetails(_id);
                        break;
                    case 2: // brunva
                        // Opens CustomerCycleActivity with the id as the int extra "customer_id".
                        Intent i = new Intent(context, CustomerCycleActivity.class);
                        i.putExtra("customer_id", _id);
                        context.startActivity(i);
                        break;
                    case 3: // GPS
                        // This cast needs the menu to have been built with a CustomersActivity
                        // context; from any other screen it throws ClassCastException.
                        CustomersActivity activity=(CustomersActivity)context;
                        activity.sendCoordinates(_id);
                        break;
                    case 4: // if tare is true
                        if(is_tara){
                            Intent intent = new Intent(context, TaraRestActivity.class);
                            intent.putExtra("customer_id", _id);
                            context.startActivity(intent);
                        }else{
                            dialog.cancel();
                        }
                        break;
                    case 5: // cancel
                        dialog.cancel();
                        break;
                }
            }
        });

        AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Marks the customer current by storing its id as text under parameter "curCust".
     */
    private void setCurCustomer(String cid) {
        m_Dm.SetParamValue("curCust", cid);
    }

    /**
     * Inflates the details layout, builds the vats labels, shows the dialog and only then fills
     * the views; the filled values still appear because the dialog holds the same inflated view.
     */
    public void ShowCustomerDetails(long _id)
    {
        View customerLayout = null;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customerLayout= inflater.inflate(R.layout.customer_details, null);

         // Labels are indexed by the customer's vatType column, so their order must match the
         // stored codes 0 to 3; any other code throws ArrayIndexOutOfBoundsException.
         vats = new CharSequence[]{
                context.getResources().getString(R.string.ar_aris_dxgs_gadamxdeli),
                context.getResources().getString(R.string.dxgs_gadamxdeli),
                context.getResources().getString(R.string.gant_chatvlis_uplebit),
                context.getResources().getString(R.string.gant_chatvlis_uplebis_gareshe)
        };

        new AlertDialog.Builder(context, R.style.FinaAlertDialog)

                .setCancelable(true)
                .setView(customerLayout)
                .setPositiveButton(context.getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                }).create().show();

        // Must run after vats is assigned above, because onCustomersDetails indexes that array.
        onCustomersDetails(customerLayout, _id);
    }

    /**
     * Reassigned by ShowCustomerDetails on each call and read by onCustomersDetails; null until
     * the first details dialog.
     */
    private CharSequence[] vats;

    /**
     * Fills the details view from the first row of GetCustomerByID, reading columns 0, 2, 3, 4, 6,
     * 7 and 8 into the name, code, tel, address, vatType, limit and region fields, then adds the
     * debt.
     */
    private void onCustomersDetails(View view, long id)
    {
        String debt;
        Cursor customersCursor = m_Dm.GetCustomerByID((int) id);
        // When the cursor is null or empty, the layout keeps its default texts and the debt is not
        // fetched.
        if (customersCursor != null && customersCursor.moveToFirst()) {


            ((TextView) view.findViewById(R.id.txtCustomerDetails_name)).setText(customersCursor.getString(0));
            ((TextView) view.findViewById(R.id.txtCustomerDetails_code)).setText(customersCursor.getString(2));
            ((TextView) view.findViewById(R.id.txtCustomerDetails_tel)).setText(customersCursor.getString(3));
            ((TextView) view.findViewById(R.id.txtCustomerDetails_address)).setText(customersCursor.getString(4));
            ((TextView) view.findViewById(R.id.txtCustomerDetails_vatType)).setText(vats[customersCursor.getInt(6)]);
            ((TextView) view.findViewById(R.id.txtCustomerDetails_limit)).setText(customersCursor.getString(7));
            ((TextView) view.findViewById(R.id.txtCustomerDetails_region)).setText(customersCursor.getString(8));


            // The debt comes from SyncModule rather than the local cursor; a null result leaves
            // the debt fields untouched.
            SyncModule syncModule = new SyncModule(m_Dm, context);

            debt = syncModule.getCustomerDebt((int) id);
            if (debt != null) {
                // Double.valueOf throws NumberFormatException if the returned text is not a
                // number.
                double _debt = Double.valueOf(debt);
                TextView tvDebt = (TextView) view.findViewById(R.id.txtCustomerDetails_debt);
                // Shows the magnitude only, e.g. "-150.5" is shown as 150.5 followed by the
                // R.string.lari text, while the sign chooses the title below.
                tvDebt.setText(Math.abs(_debt) + " " + context.getResources().getString(R.string.lari));

                // Zero falls into the non-positive case and gets the zedmetoba title.
                if (_debt > 0) { // If customer debt is positive
                    ((TextView) view.findViewById(R.id.txtCustomerDetails_debtTitle)).setText(context.getResources().getString(R.string.cust_debt));
                } else {
                    ((TextView) view.findViewById(R.id.txtCustomerDetails_debtTitle)).setText(context.getResources().getString(R.string.zedmetoba));
                }
            }
        }
        // Closed whether or not a row was found.
        if (customersCursor != null)
            customersCursor.close();

    }

    /**
     * Opens a date picker seeded from pText, which must hold text shaped yyyy-MM-dd; on confirm
     * the chosen date is written back to pText in the same shape.
     */
    public void ShowDateTimeDialog(String Title, final TextView pText)
    {
        String txt=pText.getText().toString();
        int year = Integer.valueOf(txt.substring(0, 4));
        // DatePickerDialog months run 0 to 11, so "03" in the text becomes 2 here.
        int month = Integer.valueOf(txt.substring(5, 7))-1;
        int day = Integer.valueOf(txt.substring(8, 10));

        final DatePickerDialog dlg = new DatePickerDialog(context, R.style.FinaAlertDialog,new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String yearString =  year + "";
                // Converts back to 1-based before padding, e.g. month 2 becomes 3 and is written
                // as "03", and day 7 as "07".
                month++;
                String monthString = (month) < 10 ? "0" + month:""+month;
                String dayString = day < 10 ? "0" + day: "" + day;
                String date = yearString+"-"+monthString+"-"+dayString;
                pText.setText(date);
            }
        }, year, month, day);
        dlg.setTitle(Title);
        dlg.show();
    }

    /**
     * Same picker as ShowDateTimeDialog, but the yyyy-MM-dd value lives in the image's tag, which
     * must be non-null, instead of in visible text.
     */
    public void OperationsFindDate(final ImageView pImage)
    {
        String txt=pImage.getTag().toString();

        int year=Integer.valueOf(txt.substring(0,4));
        int month=Integer.valueOf(txt.substring(5,7))-1;
        int day=Integer.valueOf(txt.substring(8,10));
        DatePickerDialog dlg=new DatePickerDialog(context, R.style.FinaAlertDialog,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Adds 1 to the zero-based month and pads month and day to two digits before
                    // storing the new tag.
                    String monthString=(month+1)<10?"0"+(month+1):""+(month+1);
                    String dayString=day<10?"0"+day:""+day;
                    String date=year+"-"+monthString+"-"+dayString;
                    pImage.setTag(date);
            }
        },year,month,day);
            dlg.show();
    }

    /**
     * Shows the sale-options dialog seeded from the tags of the four passed views and from the
     * address map (keys "id", "address", "customer_id"); saving writes the choices back into those
     * tags, texts and map, and closing leaves them unchanged.
     */
    public void ShowProductOutDialod(final TextView payType, final TextView payDate, final TextView priceType, final TextView discountTxt, final HashMap<String, Object> address)
    {
            final Spinner spinnerPayTypes,spinnerPriceTypes,spinnerPayDate;
            final TextView payDateModal, discountModal;
            final LinearLayout layout;
            String cust_address_sql;
            Spinner spinnerCustomerAddresses;
            // Stays null when no consignment terms exist; the listener and save code only touch it
            // when paydate_sign is positive.
            SimpleCursorAdapter pay_dates_adapter=null;

           View priceLayout= ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.outs_layout, null);
            spinnerPayTypes=(Spinner)priceLayout.findViewById(R.id.spinnerPayTypes);
            payDateModal=(TextView)priceLayout.findViewById(R.id.txt_PayDate);
            spinnerPriceTypes=(Spinner)priceLayout.findViewById(R.id.spinnerPriceTypes);
            discountModal=(TextView)priceLayout.findViewById(R.id.txt_DiscountModal);
            spinnerPayDate=(Spinner)priceLayout.findViewById(R.id.spinnerpayDate);
            spinnerCustomerAddresses=(Spinner)priceLayout.findViewById(R.id.spinnerCustomerAddresses);
            layout=(LinearLayout)priceLayout.findViewById(R.id.layoutChoisePayDate);


            // A positive count switches pay-date entry from the calculator row to a spinner of
            // stored terms.
            int paydate_sign =m_Dm.GetIntegerValue("select count(*) from consigmentterms",null);
            if(paydate_sign>0)
            {
                spinnerPayDate.setVisibility(View.VISIBLE);
                // The first row has _id 0 and a fixed label, so position 0 is the no-term choice;
                // the other rows append a day suffix to each term value.
                pay_dates_adapter = m_Dm.getAdapter(context,android.R.layout.simple_spinner_item,new String[]{"value"}, new int[]{android.R.id.text1},"select 0 as _id,'გადახდის თარიღი' as value union select _id,value || ' დღე' as value from consigmentterms");
                pay_dates_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPayDate.setAdapter(pay_dates_adapter);

                // payDate's tag must be an Integer here, since it is cast directly to int.
                if(spinnerPayDate.getCount()!=0)
                    spinnerPayDate.setSelection(Functions.getPayDateAdapterPosition(pay_dates_adapter,(int)payDate.getTag()));

                // Hides the calculator row so only the spinner edits the pay date.
                layout.setVisibility(View.GONE);
            }
            // Final copy so the pay-type listener can reach the adapter.
            final SimpleCursorAdapter pay_dates = pay_dates_adapter;

            // Tags may hold Integer, Long or String, so they are read through toString and parsed;
            // save stores a Long here, which this parse still accepts on the next call.
            int payTypeId =Integer.valueOf(payType.getTag().toString());

            // The current price type id is kept under tag R.id.first; R.id.second receives the
            // previous one on save.
            int priceTypeId = Integer.valueOf(priceType.getTag(R.id.first).toString());

            String[]  pay_types = Functions.getPayTypes(context);
            ArrayAdapter<String> pay_types_adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, pay_types);
            pay_types_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPayTypes.setAdapter(pay_types_adapter);

            // ArrayAdapter item ids are positions, so the stored pay-type id is used directly as
            // the index.
            spinnerPayTypes.setSelection(payTypeId);

            if(spinnerPriceTypes.getCount()!=0)
                spinnerPriceTypes.setSelection(Functions.getAdapterPositionById(pay_types_adapter, payTypeId));

            // Price type is editable only when parameter "priceType" equals "0"; otherwise the
            // spinner shows the current type but is locked.
            boolean priceTypeSign = m_Dm.GetParamValue("priceType").contentEquals("0");
            if(priceTypeSign)// priceTypetype yvelasatvis
                spinnerPriceTypes.setEnabled(true);
            else
                spinnerPriceTypes.setEnabled(false);

            // Rows are _id and name from prices; save reads column 1 of the selected row as the
            // display text.
            SimpleCursorAdapter id_type_Adapter = m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,new String[] {"name"}, new int[] {android.R.id.text1},"select _id,name from prices");
            id_type_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPriceTypes.setAdapter(id_type_Adapter);

            if(spinnerPriceTypes.getCount()!=0)
                spinnerPriceTypes.setSelection(Functions.getAdapterPositionById(id_type_Adapter,priceTypeId));

            // quotes in the address are doubled so it stays a single SQL literal
            cust_address_sql = "select 0 AS _id, '"+String.valueOf(address.get("address")).replace("'", "''")+"'"+" as address union all "+
            "select _id, address from customeradresses where customer_id="+address.get("customer_id");
            // Row 0 carries _id 0 and the address currently held in the map, followed by the
            // stored addresses for the map's customer_id, so id 0 means the address the dialog
            // opened with.
            SimpleCursorAdapter cust_addr_Adapter = m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,new String[] {"address"}, new int[] {android.R.id.text1}, cust_address_sql);
            cust_addr_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCustomerAddresses.setAdapter(cust_addr_Adapter);

            // The map's "id" must be an Integer, since it is cast directly to int.
            spinnerCustomerAddresses.setSelection(Functions.getAdapterPositionById(cust_addr_Adapter, (int)address.get("id")));

            // Runs for the initial selection as well as for user changes, so it also seeds the
            // pay-date controls when the dialog opens.
            spinnerPayTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                    // arg3 is the row id, which for this ArrayAdapter equals the position; pay
                    // type 0 forces the pay date to 0 days, and any other type restores the value
                    // kept in payDate's tag.
                    if(paydate_sign>0){ // If consignment terms exist
                        if(arg3 ==0) // Select first item in spinner
                            spinnerPayDate.setSelection(0);
                        else
                            spinnerPayDate.setSelection(Functions.getPayDateAdapterPosition(pay_dates, Functions.tryParse(payDate.getTag().toString())));
                    }else{
                        if(arg3 == 0) {
                            payDateModal.setText(context.getResources().getString(R.string.gadaxdis_tarigi)
                                    +"  " + 0 + " " + context.getResources().getString(R.string.dge));
                            // The tag carries the bare number so save can copy it without parsing
                            // the label.
                            payDateModal.setTag(0);
                        }
                        else {
                            payDateModal.setText(context.getResources().getString(R.string.gadaxdis_tarigi)
                                    +"  " + payDate.getTag().toString() + " " + context.getResources().getString(R.string.dge));
                            payDateModal.setTag(payDate.getTag().toString());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // The text shows the label, two spaces, the percent and a % sign; the tag keeps only
            // the number for GetCalculator and save.
            discountModal.setText(context.getResources().getString(R.string.fasdakleba) + "  " + discountTxt.getTag().toString() + " %");
            discountModal.setTag(discountTxt.getTag().toString());

            new AlertDialog.Builder(context, R.style.FinaAlertDialog)
                    .setView(priceLayout)
                    .setPositiveButton(R.string.shenaxva, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            payType.setTag(spinnerPayTypes.getSelectedItemId());
                            payType.setText(spinnerPayTypes.getSelectedItem().toString());

                            if(paydate_sign>0){
                                // Each row is a Cursor over _id and value; the day count is the
                                // first space-separated word of value, e.g. a value of 30 followed
                                // by the day suffix yields 30.
                                Cursor selected=(Cursor)spinnerPayDate.getSelectedItem();
                                String value = selected.getString(1);
                                String[] val = value.split(" ");
                                int _value = Functions.tryParse(val[0].trim());
                                payDate.setTag(_value);
                                // A result of 0 is written as 0 plus the R.string.dge text rather
                                // than the row text.
                                if(_value==0) {
                                    payDate.setText(_value+" "+context.getResources().getString(R.string.dge));
                                }else {
                                    payDate.setText(value);
                                }
                            }else{
                               // Without terms, the modal's tag and label, last set by the
                               // pay-type listener or the PAYDATE calculator, become payDate's.
                               payDate.setTag(payDateModal.getTag());
                                payDate.setText(payDateModal.getText().toString().substring(15));
                            }

                            discountTxt.setTag(discountModal.getTag());
                            // The discount tag comes from the DISCOUNT calculator or the initial
                            // copy, and the text is the modal label without its first 12
                            // characters.
                            discountTxt.setText(discountModal.getText().toString().substring(12));

                            // Moves the old price type id to R.id.second before overwriting
                            // R.id.first, so the previous choice stays available under
                            // R.id.second.
                            priceType.setTag(R.id.second,priceType.getTag(R.id.first));
                            priceType.setTag(R.id.first, spinnerPriceTypes.getSelectedItemId());
                            priceType.setText(((Cursor) spinnerPriceTypes.getSelectedItem()).getString(1));

                            // Writes into the caller's map in place; id 0 means the first row, the
                            // address that was in the map when the dialog opened.
                            address.put("id",(int)spinnerCustomerAddresses.getSelectedItemId());
                            address.put("address",((Cursor)spinnerCustomerAddresses.getSelectedItem()).getString(1));

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id){
                                dialog.dismiss();
                        }}).create().show();

                // These listeners are attached after show and still work because the dialog holds
                // the same priceLayout; when terms exist this row is GONE and cannot be clicked.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetCalculator(payDateModal, "PAYDATE");
                    }
                });

                // The discount row opens the calculator only when parameter "disc" is "1";
                // otherwise the shown discount cannot be changed here.
                if(m_Dm.GetParamValue("disc").contentEquals("1"))
                {
                    LinearLayout discount_layout=(LinearLayout) priceLayout.findViewById(R.id.layoutChoiseDiscount);
                    discount_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetCalculator(discountModal, "DISCOUNT");
                    }
                });
            }
    }

    /**
     * Opens a whole-number calculator seeded from target's tag, or "0" when it has none, and on OK
     * writes the entered value to target's tag and a label chosen by operation: PAYDATE, DISCOUNT,
     * MONEYIN, or the bare number for anything else.
     */
    public void GetCalculator(final TextView target, final String operation)
    {
        // The context is cast to Activity to find the R.id.calc_layout parent, so this only works
        // when called with an Activity context.
        calc_layout= ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calculator, (ViewGroup)((Activity)context).findViewById(R.id.calc_layout),true);
        AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.FinaAlertDialog);
        builder.setView(calc_layout);
        final AlertDialog alert=builder.create();
        alert.show();

        final EditText etext=(EditText)calc_layout.findViewById(R.id.txt_calc_res);
        if(target.getTag()==null)
        {
            etext.setText("0");
        }else
        {
            etext.setText(target.getTag().toString());
        }
        View txtmoneyin=calc_layout.findViewById(R.id.calcAmountTitlelayout);
        txtmoneyin.setVisibility(View.GONE);
        // This calculator takes whole numbers only; its point belongs to the screens' own calculators.
        calc_layout.findViewById(R.id.calc_btn_dot).setVisibility(View.GONE);
        // Read by onClick to gate the 00 key; it is a shared field, so opening another calculator
        // changes it for an earlier one too.
        calcSign=operation;
            ((Button)calc_layout.findViewById(R.id.calc_btn_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

        ((Button)calc_layout.findViewById(R.id.calc_btn_clear)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Backspace: drops the last character and falls back to "0" when nothing
                    // remains, e.g. "125" becomes "12" and "5" becomes "0"; an already empty field
                    // is left as is.
                    String value=etext.getText().toString();
                    if(value.isEmpty())
                        return;
                    value=value.substring(0, value.length()-1);
                    value=value.isEmpty()?"0":value;
                    etext.setText(value);
            }
        });

        ((Button)calc_layout.findViewById(R.id.calc_btn_c)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    etext.setText("0");
                }
        });

       ((Button)calc_layout.findViewById(R.id.calc_btn_ok)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                target.setTag(etext.getText().toString());
                if(operation.contentEquals("PAYDATE")) { // PAYDATE
                    target.setText(context.getResources().getString(R.string.gadaxdis_tarigi) + "  " + etext.getText().toString() +" "+ context.getResources().getString(R.string.dge));
                }else if(operation.contentEquals("DISCOUNT")){ // DISCOUNT

                    // parseInt throws if "sales_limit" is missing or not a whole number; a value
                    // of 0 or less turns the limit check off.
                    int discountlimit = Integer.parseInt(m_Dm.GetParamValue("sales_limit"));

                    if(discountlimit>0) // If a discount limit is set
                    {
                        // Over the limit, e.g. 25 against a limit of 20, a message is shown and
                        // the handler returns before dismissing, so the calculator stays open for
                        // correction.
                        if(Integer.parseInt(etext.getText().toString()) > discountlimit) {
                            new AlertDialog.Builder(context, R.style.FinaAlertDialog)
                                    .setMessage(R.string.fasdakleba_agemateba_limits)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();


                                        }
                                    }).create().show();
                            return;
                        }
                    }

                    target.setText(context.getResources().getString(R.string.fasdakleba)+"  " + etext.getText().toString() + " %");
                }else if(operation.contentEquals("MONEYIN")){
                    target.setText(etext.getText().toString()+" "+context.getResources().getString(R.string.lari));
                }
                else{
                    target.setText(etext.getText().toString());
                }
                alert.dismiss();
            }
        });

       // Digit keys share this class's onClick, which appends the button's own text to the result
       // field.
       calc_layout.findViewById(R.id.calc_btn_1).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_2).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_3).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_4).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_5).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_6).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_7).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_8).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_9).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_0).setOnClickListener(this);
       calc_layout.findViewById(R.id.calc_btn_00).setOnClickListener(this);
    }

        /**
         * Appends the pressed key's text to the calculator result: 00 is ignored unless calcSign
         * is MONEYIN or PRICE, a second point is rejected, and a lone "0" is replaced rather than
         * extended, e.g. "0" plus 7 gives "7" and "12" plus 3 gives "123".
         */
        @Override
        public void onClick(View v)
        {
            if(v.getId()==R.id.calc_btn_00){
                if(!calcSign.contentEquals("MONEYIN")&& !calcSign.contentEquals("PRICE"))
                    return;
            }

            EditText text=(EditText)calc_layout.findViewById(R.id.txt_calc_res);
            String value=text.getText().toString();
            String btnText=((Button)v).getText().toString();
            String result = "";

            if(btnText.contentEquals(".")){
                if(value.contains("."))
                    return;

                result = value+btnText;

            }else{
                // Only the exact text "0" is replaced; any other value, such as "00", is extended.
                if(!value.contentEquals("0"))
                {
                    value=value+btnText;
                }else
                {
                    value=btnText;
                }

                result = value;
            }

            text.setText(result);

        }
}
