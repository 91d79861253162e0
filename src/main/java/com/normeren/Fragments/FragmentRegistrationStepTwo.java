/*
 * Shows the questionnaire for the car in BasicActivity.selectedCar and saves it back.
 * onViewCreated checks the agreement's firm to choose between private and company owner, sets the
 * two toggle buttons and shows or hides the company block. onResume then calls updateView, which
 * copies agreement data into the activity's views and locks vehicle fields that already hold text.
 * The save button runs saveAnketa, which reads every field back, checks the required ones and
 * hands the agreement to the car. isUridical, firm_name and firm_inn carry state between these
 * steps, so onViewCreated must run before updateView for the company fields to be filled.
 */
package com.normeren.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.Agreement;
import com.normeren.Models.Car;
import com.normeren.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles both the view setup and all clicks. The toggle buttons get this listener in
 * onViewCreated; the save button and the agreement block get it in updateView.
 */
public class FragmentRegistrationStepTwo extends Fragment implements View.OnClickListener {

    /**
     * Set false by onViewCreated unless it finds a firm with both a non-empty name and a non-empty
     * inn. The two owner-type buttons change it afterwards.
     */
    public boolean isUridical = false;//по-умолчанию физическое лицо
    public boolean onlyEdit = true;

    /**
     * getInstance creates this object once and then returns it every time, so its fields keep
     * their values between uses until onViewCreated resets them.
     */
    public static FragmentRegistrationStepTwo instance = null;

    /**
     * The selected car's firm as read in onViewCreated. updateView copies these into the company
     * fields, while saveAnketa reads those fields rather than these strings.
     */
    String firm_name = "";
    String firm_inn = "";

    public static FragmentRegistrationStepTwo getInstance(){
        if (instance == null)
            instance = new FragmentRegistrationStepTwo();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are later looked up through the activity, not through this inflated view.
        return inflater.inflate(R.layout.fragment_register_full_anketa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //////пытаемся узнать нужно ли отображать поля для юр лица?
        // This one fragment serves every car, so the previous car's firm is cleared first.
        firm_name = "";
        firm_inn = "";
        isUridical = false;
        try {
            // A missing key throws JSONException, which is ignored. Because "name" is read first,
            // a firm without "inn" can leave firm_name set while firm_inn stays empty. An agreement
            // without a firm is a private owner's.
            JSONObject firm = BasicActivity.selectedCar.getAgreement().firm;//пытаемся получить Firm с соответствующими данными
            if (firm != null) {
                firm_name = firm.getString("name");
                firm_inn = firm.getString("inn");
            }
        } catch (JSONException ignored){
        }
        // Both values must be non-empty. For example, name "A" with an empty inn leaves isUridical
        // false, so the company block stays hidden.
        if (!firm_name.isEmpty() && !firm_inn.isEmpty())
            isUridical = true;

        Button button = view.findViewById(R.id.enablephusicsuser);
        if (null != button){
            button.setOnClickListener(this);
            // The private-owner button is the opposite of the company button, so exactly one of
            // them starts activated.
            button.setActivated(!isUridical);
        }

        button = view.findViewById(R.id.enableuridicalsuser);
        if (null != button){
            button.setOnClickListener(this);
            button.setActivated(isUridical);
        }

        //если поля не должны быть видны, то установим visibility в Gone
        LinearLayout layout = view.findViewById(R.id.uridicallayer);
        // The layout is used without a null check, so the inflated layout must contain
        // uridicallayer.
        layout.setVisibility(isUridical ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        // This runs on every resume, so returning to this fragment rewrites the fields from the
        // agreement and replaces text the user typed but did not save.
        super.onResume();
        //при открытии фрагмента обновляем поля
        updateView();
    }

    /**
     * Views are looked up through the activity, and each lookup is checked for null. The two
     * listeners are attached before the early returns, so the save button and the agreement link
     * respond even when there is no car or agreement to fill in; the link then opens nothing.
     */
    public void updateView(){
        // getActivity() must be non-null here; onResume calls this while the fragment is attached.
        Button button = getActivity().findViewById(R.id.settarifandreg);
        if ( button != null )
            button.setOnClickListener(this);

        LinearLayout layout = getActivity().findViewById(R.id.agreementanketalayer);
        if ( layout != null )
            layout.setOnClickListener(this);

        if (BasicActivity.selectedCar == null) return;//если авто не выбрано, заполнять нечем

        Car car = BasicActivity.selectedCar;
        if (car == null) return;

        Agreement agreement = car.getAgreement();//получим договор из авто, если null, заполнять нечем
        if (agreement == null) return;

        TextView textView = getActivity().findViewById(R.id.anketa_agreementnum);//проставим номер соглашения
        if ( textView != null )
            textView.setText(agreement.number);

        textView = getActivity().findViewById(R.id.anketa_palnum);//проставим PAL
        if ( textView != null )
            textView.setText(BasicActivity.selectedCar.sn);

        textView = getActivity().findViewById(R.id.anketa_complectnum);//проставим номер комплекта
        if ( textView != null )
            textView.setText(agreement.complect_name);

        textView = getActivity().findViewById(R.id.anketa_tarifname);//пропишем название тарифа
        if ( textView != null )
            textView.setText(agreement.tariff_name);

        // A field is locked only when its value is non-blank after trim. For example, "  " stays
        // editable. This method never re-enables a field, so a view disabled for one value stays
        // disabled.
        EditText editText = getActivity().findViewById(R.id.anketaedit_markmodel);//проставим марку авто
        if ( editText != null ){
            editText.setText(agreement.model);
            if (agreement.model != null && !agreement.model.trim().isEmpty())
                editText.setEnabled(false);
        }

        editText = getActivity().findViewById(R.id.anketa_edittextcaryear);//проставим год
        if ( editText != null ){
            // car_year is a String here, since it is trimmed below. A null year is shown as empty
            // text instead of being passed to setText.
            editText.setText(agreement.car_year == null ? "" : String.valueOf(agreement.car_year));
            if (agreement.car_year != null && !agreement.car_year.trim().isEmpty())
                editText.setEnabled(false);
        }

        editText = getActivity().findViewById(R.id.anketa_edittextgosnum);//проставим гос. номер
        if ( editText != null ){
            editText.setText(agreement.gos_number);
            if (agreement.gos_number != null && !agreement.gos_number.trim().isEmpty())
                editText.setEnabled(false);
        }

        editText = getActivity().findViewById(R.id.anketa_edittextcolor);//проставим цвет ТС
        if ( editText != null ) {
            editText.setText(agreement.color);
            if (agreement.color != null && !agreement.color.trim().isEmpty())
                editText.setEnabled(false);
        }

        editText = getActivity().findViewById(R.id.anketa_edittextvinnum);//проставим VIN номер
        if ( editText != null ) {
            editText.setText(agreement.vin);
            if (agreement.vin != null && !agreement.vin.trim().isEmpty())
                editText.setEnabled(false);
        }

        editText = getActivity().findViewById(R.id.anketa_edittextstsnum);//проставим СТС номер
        if ( editText != null ){
            editText.setText(agreement.reg_doc);
            if (agreement.reg_doc != null && !agreement.reg_doc.trim().isEmpty())
                editText.setEnabled(false);
        }

        // Owner name, address and phone are filled but never locked, so they stay editable.
        editText = getActivity().findViewById(R.id.anketa_fio_owner);//проставим владельца
        if ( editText != null )
            editText.setText(agreement.owner);

        editText = getActivity().findViewById(R.id.anketa_address_owner);//проставим адрес владельца
        if ( editText != null )
            editText.setText(agreement.post_addr);

        editText = getActivity().findViewById(R.id.anketa_phone_owner);//проставляем телефон
        if ( editText != null )
            editText.setText(agreement.phone);

        ////будем проставлять поля, если выбрано юр лицо
        if (isUridical){
            editText = getActivity().findViewById(R.id.organisation_name);//наименование организации
            if ( editText != null )
                editText.setText(firm_name);
            editText = getActivity().findViewById(R.id.inn_organisation);//УНП организации
            if ( editText != null )
                editText.setText(firm_inn);
        }

        //список доверенных лиц
        if (agreement.users != null && agreement.users != null && agreement.users.length()>0){
            JSONArray users = agreement.users;
            //попытаемся вытащить массив контактов
            try {
                //проставляем список доверенных лиц в поля по очереди
                //1 юзер
                if (users.length()>0) {//1 доверенное лицо
                    ((EditText) getActivity().findViewById(R.id.fio_user1)).setText(users.getJSONObject(0).getString("Name"));
                    ((EditText) getActivity().findViewById(R.id.phone_user1)).setText(users.getJSONObject(0).getString("Phone"));
                }
                //2 юзер
                if (users.length()>1) {//2 доверенное лицо
                    ((EditText) getActivity().findViewById(R.id.fio_user2)).setText(users.getJSONObject(1).getString("Name"));
                    ((EditText) getActivity().findViewById(R.id.phone_user2)).setText(users.getJSONObject(1).getString("Phone"));
                }
                //3 юзер
                if (users.length()>2) {//3 доверенное лицо
                    ((EditText) getActivity().findViewById(R.id.fio_user3)).setText(users.getJSONObject(2).getString("Name"));
                    ((EditText) getActivity().findViewById(R.id.phone_user3)).setText(users.getJSONObject(2).getString("Phone"));
                }
                //4 юзер
                if (users.length()>3) {//4 доверенное лицо
                    ((EditText) getActivity().findViewById(R.id.fio_user4)).setText(users.getJSONObject(3).getString("Name"));
                    ((EditText) getActivity().findViewById(R.id.phone_user4)).setText(users.getJSONObject(3).getString("Phone"));
                }
            } catch (Exception e) {
                // A missing key or view stops filling at that entry. Earlier users stay filled and
                // later ones keep their old text.
                e.printStackTrace();
            }
        }

        if (agreement.document != null){
            JSONObject document = agreement.document;
            // If "series" is missing, the exception skips "number" as well.
            try {
                //проставляем поля документа
                ((EditText) getActivity().findViewById(R.id.passport_serialnum)).setText(document.getString("series"));
                ((EditText) getActivity().findViewById(R.id.passport_number)).setText(document.getString("number"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Questions and answers are filled without locking.
        editText = getActivity().findViewById(R.id.question1);//проставляем вопрос 1
        if ( editText != null )
            editText.setText(agreement.question1);

        editText = getActivity().findViewById(R.id.question2);//проставляем вопрос 2
        if ( editText != null )
            editText.setText(agreement.question2);

        editText = getActivity().findViewById(R.id.answer1);//проставляем ответ на 1 вопрос
        if ( editText != null )
            editText.setText(agreement.answer1);

        editText = getActivity().findViewById(R.id.answer2);//проставляем ответ на 2 вопрос
        if ( editText != null )
            editText.setText(agreement.answer2);
    }

    /**
     * Reads the form into the car's agreement, or into a new Agreement if the car has none, then
     * sends it through the car's saveAnketa. It sends only when the car's rules allow editing and
     * the required fields pass their checks. Any exception, such as a null selectedCar, a missing
     * view or a failed cast, ends the method with nothing saved and no message.
     */
    public void saveAnketa(){
        try {
            Agreement agreement = BasicActivity.selectedCar.getAgreement();
            if (agreement == null)
                agreement = new Agreement();

            agreement.answer1 = ((EditText)getActivity().findViewById(R.id.answer1)).getText().toString();
            agreement.answer2 = ((EditText)getActivity().findViewById(R.id.answer2)).getText().toString();
            agreement.question1 = ((EditText)getActivity().findViewById(R.id.question1)).getText().toString();
            agreement.question2 = ((EditText)getActivity().findViewById(R.id.question2)).getText().toString();
            agreement.owner = ((EditText)getActivity().findViewById(R.id.anketa_fio_owner)).getText().toString();
            agreement.post_addr = ((EditText)getActivity().findViewById(R.id.anketa_address_owner)).getText().toString();
            agreement.phone = ((EditText)getActivity().findViewById(R.id.anketa_phone_owner)).getText().toString();

            agreement.color = ((EditText)getActivity().findViewById(R.id.anketa_edittextcolor)).getText().toString();

            agreement.car_year = ((EditText)getActivity().findViewById(R.id.anketa_edittextcaryear)).getText().toString();
            agreement.gos_number = ((EditText)getActivity().findViewById(R.id.anketa_edittextgosnum)).getText().toString();
            agreement.vin = ((EditText)getActivity().findViewById(R.id.anketa_edittextvinnum)).getText().toString();
            agreement.reg_doc = ((EditText)getActivity().findViewById(R.id.anketa_edittextstsnum)).getText().toString();

            // Trusted persons are stored as separate user1..user4 and phone1..phone4 strings,
            // while updateView reads them from the users JSONArray.
            agreement.user1 = ((EditText)getActivity().findViewById(R.id.fio_user1)).getText().toString();
            agreement.user2 = ((EditText)getActivity().findViewById(R.id.fio_user2)).getText().toString();
            agreement.user3 = ((EditText)getActivity().findViewById(R.id.fio_user3)).getText().toString();
            agreement.user4 = ((EditText)getActivity().findViewById(R.id.fio_user4)).getText().toString();

            agreement.phone1 = ((EditText)getActivity().findViewById(R.id.phone_user1)).getText().toString();
            agreement.phone2 = ((EditText)getActivity().findViewById(R.id.phone_user2)).getText().toString();
            agreement.phone3 = ((EditText)getActivity().findViewById(R.id.phone_user3)).getText().toString();
            agreement.phone4 = ((EditText)getActivity().findViewById(R.id.phone_user4)).getText().toString();

            agreement.model = ((EditText)getActivity().findViewById(R.id.anketaedit_markmodel)).getText().toString();

            // The document object is replaced on each save with a fresh one holding only series
            // and number.
            agreement.document = new JSONObject();
            String series = ((EditText)getActivity().findViewById(R.id.passport_serialnum)).getText().toString();
            agreement.document.put("series", series);

            String number = ((EditText)getActivity().findViewById(R.id.passport_number)).getText().toString();
            agreement.document.put("number", number);


            // Firm data is written only in company mode, and put overwrites any existing name and
            // inn. In private mode an existing firm object is left unchanged.
            if (isUridical) {
                if (agreement.firm == null) agreement.firm = new JSONObject();
                agreement.firm.put("name", ((EditText)getActivity().findViewById(R.id.organisation_name)).getText().toString());
                agreement.firm.put("inn", ((EditText)getActivity().findViewById(R.id.inn_organisation)).getText().toString());
            }

            // The agreement takes the car's sn, so a newly created Agreement is also tied to this
            // car.
            agreement.sn = BasicActivity.selectedCar.sn;

            //тут проверим можно ли вообще разрешать сохранение
            if (BasicActivity.selectedCar.getRules().allowEditAnketa){

                // Required: owner name at least 1 character, registration number at least 8, model
                // at least 1, the VIN field exactly 17 or 13, and both questions and answers at
                // least 1. Nothing is trimmed, so spaces count; for example, a 16-character VIN
                // entry fails. Each && short-circuits, so after the first failure no further views
                // are checked. The agreement fields above were already assigned before these
                // checks, and a failed check does not undo them.
                boolean allowsaving = true;
                //нужно проверить поля на наличие данных
                //Проверяем ФИО
                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.anketa_fio_owner)).getText().length()>=1;
                //Проверяем гос номер
                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.anketa_edittextgosnum)).getText().length()>=8;
                //Модель авто
                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.anketaedit_markmodel)).getText().length()>=1;
                //VIN номер или СТС?
                allowsaving = allowsaving &&
                        (
                        ((EditText)getActivity().findViewById(R.id.anketa_edittextvinnum)).getText().length()==17 ||//VIN номер
                        ((EditText)getActivity().findViewById(R.id.anketa_edittextvinnum)).getText().length()==13) ;//СТС номер

                //Вопросы и ответы на них?
                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.question1)).getText().length()>=1;
                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.question2)).getText().length()>=1;

                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.answer1)).getText().length()>=1;
                allowsaving = allowsaving && ((EditText)getActivity().findViewById(R.id.answer2)).getText().length()>=1;


                //отправка на сохранение через проверку
                if (allowsaving){
                    // Only this branch passes the agreement on; every other path just shows a
                    // dialog.
                    BasicActivity.selectedCar.saveAnketa(agreement);//проваливаемся только если во все поля введено хоть что-то
                } else {//иначе просто покажем сообщение пользователю, что чего-то не хватает!
                    StaticHelper.createanotify_single("Внимание",
                            "Правильно заполните все необходимые (*) поля.",
                            getContext(), "Ок");
                }
            } else {
                // When editing is not allowed, nothing is validated or saved, whatever the fields
                // hold.
                StaticHelper.createanotify_single("Ошибка",
                        "Редактирование анкеты не разрешено на вашем аккаунте",
                    getContext(), "Ок");
            }

        } catch (Exception ignored){}
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the view that was clicked. Ids without a case do nothing.
        switch (v.getId()){
            case R.id.settarifandreg://сохранить анкету
                saveAnketa();
                break;
            case R.id.enablephusicsuser://физическое лицо
                // The two buttons are switched together, so only one stays activated. These
                // lookups have no null check.
                Button button = getActivity().findViewById(R.id.enablephusicsuser);
                button.setActivated(true);
                button = getActivity().findViewById(R.id.enableuridicalsuser);
                button.setActivated(false);

                // Hiding the company block keeps firm_name, firm_inn and the typed company text.
                // saveAnketa then skips the firm.
                isUridical = false;
                LinearLayout layout = getActivity().findViewById(R.id.uridicallayer);
                layout.setVisibility((isUridical ? View.VISIBLE : View.GONE ));
                break;

            case R.id.enableuridicalsuser://юридическое лицо
                button = getActivity().findViewById(R.id.enablephusicsuser);
                button.setActivated(false);

                button = getActivity().findViewById(R.id.enableuridicalsuser);
                button.setActivated(true);

                // The company block is shown with whatever text its fields already hold. In this
                // mode saveAnketa writes the firm.
                isUridical = true;
                layout = getActivity().findViewById(R.id.uridicallayer);
                layout.setVisibility(((isUridical) ? View.VISIBLE : View.GONE ));
                break;

            case R.id.agreementanketalayer://кликнули на договор
                // Without a car or an agreement the tap does nothing.
                Agreement agreement = BasicActivity.selectedCar == null ? null : BasicActivity.selectedCar.getAgreement();
                if (agreement == null) break;
                // The address takes region_id and tariff_id as query parameters. The ACTION_VIEW
                // intent is started without a check, so if no app can open it, startActivity
                // throws ActivityNotFoundException.
                String url = "http://portal.example/show_agreement.php?reg=" + agreement.region_id + "&tariff_id=" + agreement.tariff_id;
                startActivity(
                        new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                break;
        }
    }

}
