package ru.allaro.rlrpg.app.fragment;

/**
 * Implemented by fragments whose lists can be reordered by hand or sorted by name; reverse flips
 * the alphabetic order.
 */
public interface ReorderFragment {
    public void changeReorderMode(boolean mode);
    public void alphabeticSort(boolean reverse);
}
