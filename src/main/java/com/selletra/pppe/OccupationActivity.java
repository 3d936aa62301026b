package com.selletra.pppe;

import android.os.Bundle;

import com.selletra.powerpanellibrary.PowerPanelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Occupation picker for sign-up: the country picker's screen listing the labels of
 * PowerPanelUtils.planLabelIds; the chosen row becomes SignUp1Activity.occupationIndex (see
 * OptionListAdapter).
 */
public class OccupationActivity extends CountryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.occupation_sign);
    }

    @Override
    protected void showCountries(List<String> countries) {
        List<String> occupations = new ArrayList<>();
        for (int labelId : PowerPanelUtils.planLabelIds) {
            occupations.add(getResources().getString(labelId));
        }
        super.showCountries(occupations);
    }
}
