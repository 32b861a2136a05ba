package ru.allaro.rlrpg.app.fragment;

/**
 * Implemented by fragments whose lists can be reordered by hand or sorted by name; ascending false
 * flips the alphabetic order.
 */
public interface ReorderFragment {
    public void changeReorderMode(boolean reorder);
    public void alphabeticSort(boolean ascending);
}
