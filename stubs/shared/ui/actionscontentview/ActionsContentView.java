package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for an outside view library that is not served: a content pane (the second child)
 * that slides aside to show an actions pane (the first child) when toggled, telling its listener
 * before (a) and after (b) each change.
 */
public class ActionsContentView extends FrameLayout {

	/** Told of the panes' changes. */
	public interface b {
		void a(ActionsContentView view, boolean contentShown);

		void b(ActionsContentView view, boolean contentShown);

		void a(ActionsContentView view, float first, float second);
	}

	/** The content pane's side of the view. */
	public class Controller {
		/** Whether the content pane takes touches (not while the actions show). */
		public void a(boolean enabled) {
			View content = getChildAt(1);
			if (content != null) {
				content.setEnabled(enabled);
			}
		}
	}

	private final Controller contentController = new Controller();
	private b listener;
	private boolean actionsShown;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Controller getContentController() {
		return contentController;
	}

	public void setOnActionsContentListener(b listener) {
		this.listener = listener;
	}

	public boolean isActionsShown() {
		return actionsShown;
	}

	/** The panes move only through toggleActions here, so there is no swiping to turn on or off. */
	public void setSwipingEnabled(boolean enabled) {
	}

	/** The view whose touches never move the panes, and the view that stays with the content. */
	public void setTouchDisabledView(View handle, View holder) {
	}

	/** Shows the actions pane, or the content again. */
	public void toggleActions() {
		View actions = getChildAt(0);
		View content = getChildAt(1);
		boolean showActions = !actionsShown;
		if (listener != null) {
			listener.a(this, !showActions);
		}
		actionsShown = showActions;
		if (content != null && actions != null) {
			content.setTranslationX(showActions ? actions.getWidth() : 0);
			if (listener != null) {
				listener.a(this, content.getTranslationX(), actions.getWidth());
			}
		}
		if (listener != null) {
			listener.b(this, !showActions);
		}
	}
}
