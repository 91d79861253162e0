/*
 * Mutable holder for a user's credentials plus the account's ids, cars, selected car and location,
 * with no logic of its own.
 */
package com.normeren.Database;

import android.location.Location;

import com.normeren.Models.kts.AgreementKts;

import java.util.List;

public class User {
    public String login,password,nameKts;
    public AgreementKts agreementKts;
    public List<AgreementKts> carListKts;
    public int sessionIdKts, userIdKts, roleKts;

    public Location locationKts;
    public AgreementKts selectedCarKts;
}
