/*
 * Leanback full-width details presenter that forces every overview row into STATE_FULL: each time
 * the overview frame is laid out, the state is set before delegating to the base layout. The other
 * two overrides only delegate.
 */
package at.quatevo.android.views;

import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

public class CustomFullWidthDetailsOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {


	public CustomFullWidthDetailsOverviewRowPresenter(Presenter detailsPresenter) {
		super(detailsPresenter);
	}

	@Override
	protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder holder) {
		super.onRowViewAttachedToWindow(holder);
	}

	@Override
	protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
		super.onBindRowViewHolder(vh, item);
	}

	@Override
	protected void onLayoutOverviewFrame(FullWidthDetailsOverviewRowPresenter.ViewHolder vh,
										 int oldState,
										 boolean logoChanged) {
		setState(vh, FullWidthDetailsOverviewRowPresenter.STATE_FULL);
		super.onLayoutOverviewFrame(vh, oldState, logoChanged);
	}
}
