/*
 * Hosts the app's single fragment container once the splash screen hands over: it starts on the
 * login fragment and then swaps fragments in response to clicks routed through one handler,
 * buttonclick. Most branches check a flag in the selected car's rules before opening a screen or
 * sending a car request. On refusal they build a toast that appends the reason of each access-map
 * entry whose Mask matches the refused rule. The selected car, car map, current user, Connect()
 * and the logout calls come from the BasicActivity parent, so this class reads and replaces that
 * shared state, for example when entering demo mode or logging out.
 */
package com.normeren.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GoogleApiAvailability;
import com.normeren.Database.SqlPushWorking;
import com.normeren.Fragments.AgreementsFragment;
import com.normeren.Fragments.AutostartShedullerFragment;
import com.normeren.Fragments.CabinetFragment;
import com.normeren.Fragments.CarListFragment;
import com.normeren.Fragments.CarManageFragment;
import com.normeren.Fragments.ContactsFragment;
import com.normeren.Fragments.DetalisationFragment;
import com.normeren.Fragments.FragmentAboutApp;
import com.normeren.Fragments.FragmentAccountManagement;
import com.normeren.Fragments.FragmentAgreeForSmsNotifications;
import com.normeren.Fragments.FragmentChangeEmail;
import com.normeren.Fragments.FragmentChangePassword;
import com.normeren.Fragments.FragmentRegistrationStepTwo;
import com.normeren.Fragments.HistoryPushFragment;
import com.normeren.Fragments.LoginFragment;
import com.normeren.Fragments.MapViewFragment;
import com.normeren.Fragments.RegisterFragment;
import com.normeren.Fragments.RequisitesFragment;
import com.normeren.Fragments.SettingsFragment;
import com.normeren.Fragments.ShowAllToMapFragment;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.Car;
import com.normeren.Models.CurrentUser;
import com.normeren.Models.Rules;
import com.normeren.R;
import com.normeren.Websocket.HttpPostGetTariffsThread;
import com.normeren.Websocket.HttpPostRegThread;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BasicActivity {
   /**
    * Static, so it outlives this instance; set from the launch intent's "CarObjectId" extra and
    * null when that key is absent.
    */
   public static String intentCarObjectId;

   /**
    * Looked up only when the left-panel open button is pressed; until then it is null, which is
    * why every close call is guarded.
    */
   private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the first layout already uses the day theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Fragment fragment = LoginFragment.getInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The login fragment is added into the empty container rather than replacing anything;
        // later screens go through ShowFragment.
        fragmentTransaction.add(R.id.fragmentview, fragment);
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();

        Intent intent = getIntent();
        if(intent!=null){
            // Any extras bundle counts as a notification launch, even one without the CarObjectId
            // key; the flag is set before Connect() so the connection path can see it.
            if(intent.getExtras()!=null){
                intentCarObjectId = intent.getExtras().getString("CarObjectId");
                loadingFromNotification = true;
                Connect();
            }
        }

        // Runs on every creation, after the notification path may already have started connecting.
        checkGooglePlayServices();
}

    /**
     * Shows the Play Services resolution dialog when the user can fix the problem, otherwise a
     * toast; on SUCCESS nothing happens.
     */
    private void checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int checkResult = googleAPI.isGooglePlayServicesAvailable(this);
        if (checkResult != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(checkResult)) {
                googleAPI.getErrorDialog(this, checkResult, 9000).show();
            } else {
                StaticHelper.makeToast("На устройстве отсутствуют Google Play Services");
            }
        }
    }


    /**
     * Builds the car-list overflow menu anchored to the tapped view: one item logs out after
     * confirmation, another opens the all-cars map, and any other item returns false so the click
     * is not consumed.
     */
    private void showPopupMenu(final View v) {

        PopupMenu popupMenu = new PopupMenu(this, v);

        popupMenu.inflate(R.menu.carlistmenu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                 public boolean onMenuItemClick(MenuItem item) {
                                                     int switchedid = item.getItemId();

                                                     if (switchedid == R.id.menu2) {

                                                         StaticHelper.createanotify_double("Выход", "Выйти из аккаунта? Push уведомления будут отключены!", getWindow().getContext(), "Выход", new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v3) {
                                                                 // Unlike the left-panel exit below, no demo check or
                                                                 // car-map reset happens before the login screen is
                                                                 // shown.
                                                                 LogOut(true);
                                                                 ((AlertDialog) v3.getTag()).cancel();
                                                                 ShowFragment(R.id.fragmentview, LoginFragment.getInstance());
                                                             }
                                                         });

                                                         return true;
                                                     } else if (switchedid == R.id.showalltomap) {

                                                         // The map goes on screen before its pages are asked
                                                         // for, so their replies find it there.
                                                         ShowFragment(R.id.fragmentview, ShowAllToMapFragment.getInstance());

                                                         // The fetch is skipped when allCarsLoaded is already
                                                         // true; loadingAllCars is set before loadCars() so
                                                         // the load that follows is marked as the all-cars
                                                         // load.
                                                         if(!allCarsLoaded) {
                                                             loadingAllCars = true;
                                                             loadCars();
                                                         }

                                                         return true;
                                                     }


                                                     return false;
                                                 }
                                             }

        );

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });

        popupMenu.show();

    }

    /**
     * Click handler shared by many views, dispatched by view id. Branches that read selectedCar
     * assume a car is selected; each rule check either performs the action or calls
     * showToastWithReason with the refused rule's mask.
     */
    public void buttonclick(View view){

        if (view.getId() == R.id.registerbutton) {
            ShowFragment(R.id.fragmentview, RegisterFragment.getInstance());
        } else if (view.getId() == R.id.openpushhistorybutton) {
            if (drawer != null) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            ShowFragment(R.id.fragmentview, HistoryPushFragment.getInstance());
        } else if (view.getId() == R.id.deletepushhistory) {
            SqlPushWorking.deletePush();
        }else if (view.getId() == R.id.backbuttonleftpanel) {
            // With a single car there is no list to go back to, so the button does nothing.
            if (carslist.size() > 1) {

                if (drawer != null){
                    drawer.closeDrawer(Gravity.LEFT);
                }
                ShowFragment(R.id.fragmentview, CarListFragment.getInstance());
            }
        } else if (view.getId() == R.id.haveaccountbutton) {
            ShowFragment(R.id.fragmentview, LoginFragment.getInstance());
        } else if (view.getId() == R.id.loginbutton) {
            Login();
        } else if (view.getId() == R.id.openanketaedit) {
            // The edit screen opens even when editing is disallowed; the dialog only warns that
            // changes will not be saved.
            if(!selectedCar.getRules().allowEditAnketa)
                StaticHelper.createanotify_single("Внимание", "Редактирование анкеты не разрешено на вашем аккаунте, внесенные изменения не будут сохранены", this, "Ок");
            ShowFragment(R.id.fragmentview, FragmentRegistrationStepTwo.getInstance());
        } else if (view.getId() == R.id.openmapbutton) {
            if(selectedCar.getRules().allowShowToMap)
                ShowFragment(R.id.fragmentview, MapViewFragment.getInstance());
                else showToastWithReason(Rules.allowShowToMap.getValue());
        }
        else if (view.getId() == R.id.openmapbuttoncarpanel) {
            if(selectedCar.getRules().allowShowToMap) {
                if (drawer != null) {
                    drawer.closeDrawer(Gravity.LEFT);
                }
                ShowFragment(R.id.fragmentview, MapViewFragment.getInstance());
            }else showToastWithReason(Rules.allowShowToMap.getValue());
        }

        else if (view.getId() == R.id.cabinet_openbalance) {
            // Demo cars never request the balance; they get the same reason toast as a rule
            // refusal.
            if(!selectedCar.getIsDemo() && selectedCar.getRules().allowOpenBalance)
            selectedCar.CallBalance();
            else showToastWithReason(Rules.allowOpenBalance.getValue());
        }


        else if (view.getId() == R.id.demobutton) {
            // Demo mode replaces all shared state: the demo car becomes the only entry in a fresh
            // car map keyed by its object_id, so later single-car checks see just that car.
            selectedCar = Car.makeDemo();
            currentUser = new CurrentUser(); // no account in demo: an empty user, as the cabinet reads one
            carslist = new ConcurrentHashMap<>();
            carslist.put(selectedCar.object_id, selectedCar);
            // Demo goes straight to car management, bypassing login and the car list.
            ShowFragment(R.id.fragmentview, CarManageFragment.getInstance());


        }
        else if (view.getId() == R.id.opensettingsbuttonlft) {
            // The drawer reference is captured here, so closeDrawer in other branches has no
            // effect until this button has been pressed once.
            drawer = findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.openDrawer(Gravity.LEFT);
            }
        } else if (view.getId() == R.id.opencabinetmenu) {

            if(selectedCar.getRules().allowShowCabinet) {
                ShowFragment(R.id.fragmentview, CabinetFragment.getInstance());
                if (drawer != null) {
                    drawer.closeDrawer(Gravity.LEFT);
                }
            }else showToastWithReason(Rules.allowShowCabinet.getValue());

        } else if (view.getId() == R.id.framebackbutton) {
            onBackPressed();
        } else if (view.getId() == R.id.aboutappbutton) {
            if (drawer != null) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            ShowFragment(R.id.fragmentview, FragmentAboutApp.getInstance());
        } else if (view.getId() == R.id.requisitesbutton) {
            ShowFragment(R.id.fragmentview, RequisitesFragment.getInstance());
        } else if (view.getId() == R.id.openappsettings) {
            if (drawer != null) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            ShowFragment(R.id.fragmentview, SettingsFragment.getInstance());
        } else if (view.getId() == R.id.opencontactsbutton) {
            if (drawer != null) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            ShowFragment(R.id.fragmentview, ContactsFragment.getInstance());
        } else if (view.getId() == R.id.exitnoconnectionbutton) {
            // Ends the whole process with status 1 rather than finishing the activity.
            System.exit(1);
        } else if (view.getId() == R.id.reconnectButton) {
            Connect();
        } else if (view.getId() == R.id.maincarview3) {

            if(selectedCar.getRules().allowOpenCarHistory) {
            selectedCar.CallHistory();
            }else showToastWithReason(Rules.allowOpenCarHistory.getValue());


        } else if (view.getId() == R.id.opendetalizationbutton) {
                if(selectedCar.getRules().allowOpenDetailBalance) {
                    // Requests the last 860000 seconds of balance detail in epoch seconds; unlike
                    // the detalization button below, it does not show the detail screen itself.
                    selectedCar.callDetalisationBalanceInfo(System.currentTimeMillis() / 1000 - 860000, System.currentTimeMillis() / 1000);
                    if (drawer != null){
                        drawer.closeDrawer(Gravity.LEFT);
                    }
                }else showToastWithReason(Rules.allowOpenDetailBalance.getValue());

        }else if (view.getId() == R.id.cabinet_changetariff) {

            // Gated by the agreement's can_change_tariff flag rather than by Rules, so a refusal
            // gets a plain toast without reasons.
            if(selectedCar.getAgreement().can_change_tariff) {
                new HttpPostGetTariffsThread(selectedCar.sn).start();
            }
            else Toast.makeText(LoginActivity.this, "Не разрешено на вашем аккаунте", Toast.LENGTH_LONG).show();

        } else if (view.getId() == R.id.detalizationopenbutton) {
            if(selectedCar.getRules().allowOpenDetailBalance) {
            // The screen is shown first, then the same 860000-second window as the left-panel
            // button is requested.
            ShowFragment(R.id.fragmentview, DetalisationFragment.getInstance());
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            // Epoch seconds. For example, now = 1,700,000,000 gives start = 1,699,140,000, a
            // window of 860000 s (about 9.95 days).
            Long end = date.getTime() / 1000;
            Long start = date.getTime() / 1000;
            start = start - 860000;
            selectedCar.callDetalisationBalanceInfo(start, end);
            }else showToastWithReason(Rules.allowOpenDetailBalance.getValue());

        } else if (view.getId() == R.id.agreementopenbutton) {
            if (drawer != null) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            ShowFragment(R.id.fragmentview, AgreementsFragment.getInstance());
        } else if (view.getId() == R.id.cabinet_agreement_open) {
            if(selectedCar.getRules().allowOpenAgreements)
            ShowFragment(R.id.fragmentview, AgreementsFragment.getInstance());
            else showToastWithReason(Rules.allowOpenAgreements.getValue());
        } else if (view.getId() == R.id.openautostartbutton) {
            if(selectedCar.getRules().allowToSHeduller) {
                if (drawer != null) {
                    drawer.closeDrawer(Gravity.LEFT);
                }
                ShowFragment(R.id.fragmentview, AutostartShedullerFragment.getInstance());
            }else showToastWithReason(Rules.allowToSchedule.getValue());
        }
        else if (view.getId() == R.id.openmenupanelcarlist) {
            showPopupMenu(view);
        }
        else if (view.getId() == R.id.exitleftmenubutton) {
            if (drawer != null){
                drawer.closeDrawer(Gravity.LEFT);
            }

            StaticHelper.createanotify_double("Выход", "Выйти из аккаунта? Push уведомления будут отключены!", getWindow().getContext(), "Выход", new View.OnClickListener() {
                @Override
                public void onClick(View v3) {
                    // Demo sessions skip LogOut; both paths then drop the selected car and empty
                    // the car map so the next login starts without the old cars.
                    if(!selectedCar.getIsDemo()){
                        LogOut(true);
                    }
                    selectedCar = null;
                    carslist = new ConcurrentHashMap<>();
                    ((AlertDialog) v3.getTag()).cancel();
                    ShowFragment(R.id.fragmentview, LoginFragment.getInstance());
                }
            });

        }
        else if(view.getId() == R.id.buttonGoToKtsWebRegister) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cabinet.example/kts/#/register"));
            startActivity(browserIntent);
        }
        else if(view.getId() == R.id.registerbuttontwo) {
            // The only check before the registration thread starts is that all three fields are
            // non-empty.
            String pal = ((EditText) findViewById(R.id.palinput)).getText().toString();
            String vin = ((EditText) findViewById(R.id.vininput)).getText().toString();
            String phonenumber = ((EditText) findViewById(R.id.inputphone)).getText().toString();

            if(pal.length()>0 && vin.length()>0 && phonenumber.length()>0) {
                new HttpPostRegThread(vin, pal, phonenumber).start();
            }
            else Toast.makeText(LoginActivity.this, "Не все поля заполнены", Toast.LENGTH_LONG).show();

        }
        else if(view.getId() == R.id.callsupportclick) {

            if(selectedCar.getRules().callOperator){

                if (drawer != null) {
                    drawer.closeDrawer(Gravity.LEFT);
                }

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:88000000000"));
                startActivity(intent);
            }

            else showToastWithReason(Rules.callOperator.getValue());

        }else if (view.getId() == R.id.cabinet_opendetailbalance) {
            // Demo is checked before the rule, so demo cars get a short plain toast instead of
            // reasons.
            if (!selectedCar.getIsDemo()) {
                if(selectedCar.getRules().allowOpenDetailBalance) {
                    Calendar calendar = Calendar.getInstance();
                    Date date = calendar.getTime();
                    Long end = date.getTime() / 1000;
                    Long start = date.getTime() / 1000;
                    start = start - 860000;
                    selectedCar.callDetalisationBalanceInfo(start, end);
                }else showToastWithReason(Rules.allowOpenDetailBalance.getValue());
            } else Toast.makeText(this, "Демо", Toast.LENGTH_SHORT).show();
        }
        else if (view.getId() == R.id.cabinet_accountmanagement) {
            ShowFragment(R.id.fragmentview, FragmentAccountManagement.getInstance());
        }
        else if (view.getId() == R.id.buttonChangePassword) {
            ShowFragment(R.id.fragmentview, FragmentChangePassword.getInstance());
        }
        else if (view.getId() == R.id.buttonChangeEmail) {
            ShowFragment(R.id.fragmentview, FragmentChangeEmail.getInstance());
        }
        else if (view.getId() == R.id.buttonAgreeToRecieveSMS) {
            if (!selectedCar.getIsDemo()) {
                // SMS consent is offered only when role_id, owner_sp_id and owner_firm_id are all
                // 0; demo users get the same refusal toast.
                if (currentUser.role_id == 0 && currentUser.owner_sp_id == 0 && currentUser.owner_firm_id == 0) {
                    ShowFragment(R.id.fragmentview, FragmentAgreeForSmsNotifications.getInstance());
                } else Toast.makeText(LoginActivity.this, "Не разрешено на вашем аккаунте", Toast.LENGTH_LONG).show();
            } else Toast.makeText(LoginActivity.this, "Не разрешено на вашем аккаунте", Toast.LENGTH_LONG).show();
        }

        else if(view.getId() == R.id.imageButtonExitKts) {
            // The AlertDialog is read from the clicked view's tag and dismissed before logoutKts
            // runs and the login screen is shown.
            StaticHelper.createanotify_double("Выход", "Вы хотите выйти?", this, "Выход", new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    ((AlertDialog) v2.getTag()).dismiss();
                    logoutKts(true);
                    ShowFragment(R.id.fragmentview, LoginFragment.getInstance());
                }
            });

        }

    }

    /**
     * Starts from the generic refusal text and appends, each on its own line, the Reason of every
     * access-map entry whose Mask equals mask. For example, mask 4 with entries {Mask:4,
     * Reason:"A"} and {Mask:8, Reason:"B"} yields the base text plus "\nA". An entry lacking Mask
     * or Reason throws JSONException, which skips only that entry; a null or empty map leaves the
     * base text.
     */
    private void showToastWithReason(long mask){
        String toast = "Не разрешено на вашем аккаунте";
        List <JSONObject> accessMap = selectedCar.getAccessMap();
        if(accessMap != null && !accessMap.isEmpty()){
            for (JSONObject o: accessMap){
                try {
                    if(o.getInt("Mask")==mask){
                        toast += "\n"+ o.getString("Reason");
                    }
                } catch (JSONException e) {
                }
            }
        }
        Toast.makeText(LoginActivity.this, toast, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Only delegates to the parent: the new intent's CarObjectId is not read and setIntent is not
     * called, so intentCarObjectId keeps its value from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
}
}
