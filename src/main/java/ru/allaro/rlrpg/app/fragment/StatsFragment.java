package ru.allaro.rlrpg.app.fragment;

import android.app.Fragment;

/**
 * Placeholder for the stats screen; its content is added later.
 */
public class StatsFragment extends Fragment {
}
