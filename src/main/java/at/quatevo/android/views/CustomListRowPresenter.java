/*
 * Leanback list-row presenter whose rows can hold several grid lines. Before binding, it reads the
 * count from the CustomListRow item and applies it to the row's grid view, so items that are not
 * CustomListRow fail the cast.
 */
package at.quatevo.android.views;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class CustomListRowPresenter extends ListRowPresenter {
	private static final String TAG = CustomListRowPresenter.class.getSimpleName();
	@Override
	protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
		int numRows = ((CustomListRow)item).getNumRows();
		ListRowPresenter.ViewHolder vh = (ListRowPresenter.ViewHolder) holder;
		vh.getGridView().setNumRows(numRows);
		super.onBindRowViewHolder(holder, item);
	}

	@Override
	protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
		super.initializeRowViewHolder(holder);
	}
}
