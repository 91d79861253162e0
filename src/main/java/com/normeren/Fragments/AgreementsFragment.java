/*
 * Shows the selected car's main agreement and its UVO agreement as number plus signing date. Its
 * buttons open portal pages for the agreement, the tariffs and the installation act in an external
 * viewer. All data comes from the static BasicActivity.selectedCar, which is read when the view is
 * created and again on each click. The fragment is kept as a single static instance reused through
 * getInstance.
 */
package com.normeren.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Models.Agreement;
import com.normeren.Models.Car;
import com.normeren.R;

public class AgreementsFragment extends Fragment implements View.OnClickListener {
    /**
     * Created lazily on the first getInstance call and never reset here, so the same fragment
     * object is handed out each time.
     */
    public static AgreementsFragment instance = null;

    public static AgreementsFragment getInstance(){
        if(instance == null) instance = new AgreementsFragment();
        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agreements, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The texts stay as the layout defines them when no car is selected or the agreement is
        // missing.
        TextView agreementview = view.findViewById(R.id.agrrement_number_view);
        if(BasicActivity.selectedCar != null) {
            Agreement ag = BasicActivity.selectedCar.getAgreement();
            if (ag != null) agreementview.setText(ag.number + " от " + ag.sign_date);
        }

        TextView agreementuvo = view.findViewById(R.id.agreementuvo_number);
        if(BasicActivity.selectedCar != null) {
            Agreement ag = BasicActivity.selectedCar.getAgreementUVO();
            if (ag != null) agreementuvo.setText(ag.number + " от " + ag.sign_date);
        }

        view.findViewById(R.id.openagreementpdf).setOnClickListener(this);
        view.findViewById(R.id.opentarifspdf).setOnClickListener(this);
        view.findViewById(R.id.openuvoagreementopenpdf).setOnClickListener(this);
        view.findViewById(R.id.openinstallationaact).setOnClickListener(this);

        // The UVO block is shown only when a UVO agreement with a non-null number exists.
        // Otherwise it is removed from the layout with GONE.
        if(BasicActivity.selectedCar != null && BasicActivity.selectedCar.getAgreementUVO() != null && BasicActivity.selectedCar.getAgreementUVO().number != null){
            view.findViewById(R.id.uvoagreementview).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.uvoagreementview).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Each handled button builds a URL from the main agreement's ids and hands it to
        // ACTION_VIEW, so whichever installed app handles the link opens it. selectedCar and its
        // agreement must be non-null here, as they are read without checks.
        String url = "";

        switch (v.getId()){
            case R.id.openagreementpdf:
                Agreement agreement = BasicActivity.selectedCar.getAgreement();
                // The region and tariff ids become query parameters, so region 77 and tariff 3
                // give reg=77&tariff_id=3.
                url = "https://portal.carservice.example/show_agreement.php?reg=" + agreement.region_id + "&tariff_id=" + agreement.tariff_id;
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                break;
            case R.id.opentarifspdf:
                agreement = BasicActivity.selectedCar.getAgreement();
                url = "https://portal.carservice.example/show_tarifs.php?reg="+agreement.region_id+"&comp="+agreement.complect_id + "&tariff_id=" +agreement.tariff_id;
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                break;
            case R.id.openuvoagreementopenpdf:
                break;
            case R.id.openinstallationaact:
                agreement = BasicActivity.selectedCar.getAgreement();
                Car car = BasicActivity.selectedCar;
                // The act is looked up by the agreement id as an int and the car's sn, together
                // with a fixed rnd value.
                url = "https://portal.carservice.example/print_act.php?id="+agreement.id.intValue()+"&sn="+car.sn+"&rnd=62897";
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                break;
        }
    }
}
