package co.belretor.m2m.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.belretor.m2m.R;

/**
 * Promotions tab; there are no promotions to list, so it shows the plain notice.
 */
public class Promotions extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_promotions, container, false);
    }
}
