/*
 * Common parent that lets a host redraw any fragment through refresh.
 */
package app.map;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public abstract void refresh();
}
