package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.ThemePicker;

public class SkillProgressAdapter extends ArrayAdapter<Skill> {
    private final Activity context;
    private int textViewResourceId;
    private final List<Skill> skillList;
    /**
     * May be null. Because it is final, every row of one adapter takes the same branch in getView.
     */
    private final List<Skill> mySkillList;

    public SkillProgressAdapter(Activity context, int textViewResourceId, List<Skill> objects, List<Skill> mySkillObjects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.skillList = objects;
        this.mySkillList = mySkillObjects;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(textViewResourceId, null, true);
            viewHolder = new ViewHolder();

            viewHolder.name = view.findViewById(R.id.name);
            viewHolder.level = view.findViewById(R.id.level);
            viewHolder.level2 = view.findViewById(R.id.level2);
            viewHolder.progressBar = view.findViewById(R.id.progressBar);
            viewHolder.progressBar2 = view.findViewById(R.id.progressBar2);

            view.setTag(viewHolder);
        } else {
            // reuse old view
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.name.setText(skillList.get(position).getName());
        viewHolder.level.setText(String.valueOf(skillList.get(position).getLevel()));

        viewHolder.progressBar.setProgress(skillList.get(position).getLevel());
        // Both bars get the theme drawable first. In comparison mode, the first bar's drawable is
        // then replaced by reverse_progress.
        viewHolder.progressBar.setProgressDrawable(context.getResources().
                    getDrawable(ThemePicker.get().getCurrentTheme(context).getProgressDrawable()));
        viewHolder.progressBar2.setProgressDrawable(context.getResources().
                getDrawable(ThemePicker.get().getCurrentTheme(context).getProgressDrawable()));
        if (mySkillList != null) {
            viewHolder.progressBar.setProgressDrawable(context.getResources().
                    getDrawable(R.drawable.reverse_progress));
            // A row with no match shows no own level, even in a recycled view.
            viewHolder.level2.setText("");
            viewHolder.progressBar2.setProgress(0);
            for (Skill mySkill : mySkillList) {
                // A skill matches when it is a base skill with the same id, or when its name is
                // equal ignoring case; the first match wins. For example, a row for Running at
                // level 5 compared against a running skill at level 3 shows the name running,
                // level 5 and level2 3, with the bars at 5 and 3.
                if ((mySkill.isBase() && mySkill.getId() == skillList.get(position).getId())
                        || mySkill.getName().toLowerCase().equals(skillList.get(position).getName().toLowerCase())) {
                    // The displayed name comes from the matched skill, replacing the main list's
                    // spelling.
                    viewHolder.name.setText(mySkill.getName());
                    viewHolder.level2.setText(String.valueOf(mySkill.getLevel()));
                    viewHolder.progressBar2.setProgress(mySkill.getLevel());
                    break;
                }
            }
        }else {
            viewHolder.progressBar2.setProgress(skillList.get(position).getLevel());
            viewHolder.level2.setVisibility(View.GONE);
        }
        return view;
    }

    static class ViewHolder {
        public TextView name;
        public TextView level;
        public TextView level2;
        public ProgressBar progressBar;
        public ProgressBar progressBar2;
    }

}
