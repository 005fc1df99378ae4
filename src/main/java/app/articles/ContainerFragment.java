/*
 * Shows a single ArticleListFragment inside a plain frame and passes it this fragment's own
 * arguments unchanged. The frame is built in code and the child is added once the view exists, so
 * onCreateView must run before onViewCreated can find the frame by its id.
 */
package app.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Holds one ArticleListFragment, given this fragment's own arguments.
 */
public class ContainerFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fixed id is what the child fragment manager uses to place the child and to find it
        // again later.
        frame.setId(com.formula.news7.R.id.container_content_frame);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager restores the earlier child, so a new one is added
        // only when none is there.
        if (getChildFragmentManager().findFragmentById(com.formula.news7.R.id.container_content_frame) == null) {
            Fragment fragment = new ArticleListFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(com.formula.news7.R.id.container_content_frame, fragment).commit();
        }
    }
}
