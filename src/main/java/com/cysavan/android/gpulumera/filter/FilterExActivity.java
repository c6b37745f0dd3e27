/*
 * Opens a filter-experience screen. It loads the filter packs from seven JSON assets if they are
 * not yet loaded, records in the inherited preferences that the experience was shown, and places a
 * FragmentFilterExperience in frame_filter_edit. Back presses and results for request 1003 go to
 * that fragment first, and its cancel callback removes it and finishes the activity.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.edit.FragmentFilterExperience;
import com.elvaren.android.filter.pack.FilterPackManager;
import com.elvaren.base.util.AssetReader;

public class FilterExActivity extends CandyActivity {
    public static String tagFilterEx = "tag_filter_ex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_ex);

        //필터 팩이 아직 로드되지 않은 경우 여기서 로드한다.
        if (!FilterPackManager.isLoaded()) {
            // The pack strings are read from assets in this order and passed in one call; this is
            // skipped when packs are already loaded.
            FilterPackManager.load(this,
                    AssetReader.readString(this, "filter_pack_premium.json"),
                    AssetReader.readString(this, "filter_pack_selfie.json"),
                    AssetReader.readString(this, "filter_pack_basic.json"),
                    AssetReader.readString(this, "filter_pack_yummy.json"),
                    AssetReader.readString(this, "filter_pack_bluehawaii.json"),
                    AssetReader.readString(this, "filter_pack_limitededition.json"),
                    AssetReader.readString(this, "filter_pack_newyork.json"));
        }

        // apply() writes the flag asynchronously instead of blocking onCreate.
        prefs.edit().putBoolean("isFilterEx", true).apply();

        FragmentFilterExperience fragment = FragmentFilterExperience.newInstance();
        Bundle b = new Bundle();
        // The fragment reads navFunction and isFirstUse from its arguments.
        b.putString("navFunction", "filter_experience_sight");
        b.putBoolean("isFirstUse", true);
        fragment.setArguments(b);
        fragment.setCallback(new FragmentFilterExperience.EditCallback() {
            @Override
            public void onCancel() {
                // The fragment is removed synchronously with commitNow, so it is gone before
                // finish runs.
                if (getExperienceFragment() != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(getExperienceFragment())
                            .commitNow();
                }
                finish();
            }

            // No action is taken for either selection here.
            @Override
            public void onSightSelected() {
            }

            @Override
            public void onSelfieSelected() {
            }
        });
        // Committed immediately so getExperienceFragment can find it by TAG straight away, even
        // after state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_filter_edit, fragment, FragmentFilterExperience.TAG)
                .commitNowAllowingStateLoss();
    }


    @Override
    public void onBackPressed() {
        // The fragment gets the first chance; only when it returns false does the default back
        // handling run.
        if (getExperienceFragment() != null && getExperienceFragment().onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private FragmentFilterExperience getExperienceFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
        // Returns null when no fragment has this tag or the fragment is of another type.
        if (fragment != null && fragment instanceof FragmentFilterExperience) {
            return (FragmentFilterExperience) fragment;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1003 is forwarded, and only while the fragment is attached.
        if (requestCode == 1003 && getExperienceFragment() != null) {
            getExperienceFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
