/*
 * Shows the comments of one cartoon and posts new ones. onCreate reads the cartoon id, finds the
 * views and starts loadComments, which runs request on a UserTask thread and fills the count text
 * and list on the main thread. Posting passes through three objects in order: CommentClickListener
 * trims the text into the shared commentText field and opens a dialog, ConfirmCommentListener
 * reads that field and the sender, and CommentSender uploads it and reloads the list on success.
 * The sending flag and commentText are written and read only from main-thread callbacks.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltalia.application.UserTask;
import com.meltalia.data.Comment;
import com.meltalia.data.CommentListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.util.List;

/**
 * 吐槽: the comments of one cartoon (extra "id"), and an edit box to send one.
 */
public class CommentActivity extends Activity {
	int cartoonId;
	String commentText;
	final CommentSender sender = new CommentSender();
	private EditText commentEdit;
	private TextView numberText;
	private ListView commentList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		// A missing extra gives 0, and every request then uses cartoon 0.
		cartoonId = getIntent().getIntExtra("id", 0);
		commentEdit = (EditText) findViewById(R.id.comment_edit);
		numberText = (TextView) findViewById(R.id.comment_number);
		commentList = (ListView) findViewById(R.id.comment_list);
		((Button) findViewById(R.id.comment_commit)).setOnClickListener(new CommentClickListener());
		// The load starts only after numberText and commentList are found, because its
		// onPostExecute writes to both.
		loadComments();
	}

	/**
	 * GETs the url; true on status 200 and, with a handler, a completed parse.
	 */
	final boolean request(String url, CommentListHandler handler) {
		HttpClient client = new HttpClientFactory().createClient(this);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// The && short-circuits, so nothing is parsed on a non-200 status. With a null
			// handler, status 200 alone means success, which is how the upload call works.
			return response.getStatusLine().getStatusCode() == 200
					&& (handler == null || DuanQuParser.getDuanQuParser().parse(response.getEntity().getContent(), handler));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The finally block runs after a return too, so the connection manager is shut down on
			// every path, but only after the response body has been parsed.
			client.getConnectionManager().shutdown();
		}
	}

	/** Loads the first page of comments into the list and shows the total count. */
	final void loadComments() {
		new UserTask<Object, Object, CommentListHandler>() {
			@Override
			public CommentListHandler doInBackground(Object... params) {
				CommentListHandler handler = new CommentListHandler();
				// A null result is the failure signal that onPostExecute checks before touching
				// the views.
				return request(ApiUrls.getCommentDownloadUrl(cartoonId, 1, 20), handler) ? handler : null;
			}

			@Override
			public void onPostExecute(CommentListHandler handler) {
				super.onPostExecute(handler);
				if (handler == null) {
					Toast.makeText(CommentActivity.this, getString(R.string.data_get_fail), Toast.LENGTH_SHORT).show();
					return;
				}
				// The number comes from the handler's total count, not from the size of the list
				// that is shown.
				numberText.setText(getString(R.string.comment_subword_1) + handler.getTotalCount() + getString(R.string.comment_subword_2));
				// Each load sets a new adapter, so a reload after sending replaces the old rows
				// entirely.
				commentList.setAdapter(new CommentAdapter(handler.getCommentList()));
			}
		}.execute();
	}

	final class CommentAdapter extends BaseAdapter {
		private final List<Comment> comments;

		CommentAdapter(List<Comment> comments) {
			this.comments = comments;
		}

		public int getCount() {
			return comments.size();
		}

		public Object getItem(int position) {
			return comments.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when no recycled view is offered. Passing false takes the
				// layout params from the parent without attaching the row, since the ListView
				// attaches it itself.
				convertView = getLayoutInflater().inflate(R.layout.commentitem, parent, false);
			}
			Comment comment = comments.get(position);
			((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.content);
			((TextView) convertView.findViewById(R.id.comment_date)).setText(comment.date);
			return convertView;
		}
	}

	/** Sends one comment at a time, then reloads the list. */
	final class CommentSender {
		private boolean sending = false;

		final boolean canSend() {
			return !sending;
		}

		final void send(final String content) {
			// The flag is set before the task starts and is cleared in onPostExecute. A
			// confirmation that arrives while an upload is running is dropped by canSend.
			sending = true;
			new UserTask<Object, Object, Boolean>() {
				@Override
				public Boolean doInBackground(Object... params) {
					// The upload succeeds on HTTP 200 alone, because no handler parses its body.
					return request(ApiUrls.getCommentUploadUrl(cartoonId, content), null);
				}

				@Override
				public void onPostExecute(Boolean sent) {
					super.onPostExecute(sent);
					sending = false;
					if (sent) {
						commentEdit.setText("");
						Toast.makeText(CommentActivity.this, getString(R.string.comment_tip3), Toast.LENGTH_SHORT).show();
						// Reloading makes the new comment appear in the list and in the count.
						loadComments();
					} else {
						Toast.makeText(CommentActivity.this, getString(R.string.comment_tip4), Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}

	/**
	 * An empty comment is refused here; any other asks for confirmation, and
	 * ConfirmCommentListener sends it.
	 */
	final class CommentClickListener implements View.OnClickListener {
		/**
		 * ConfirmCommentListener reaches the activity's sender and commentText through this field.
		 */
		final CommentActivity outer = CommentActivity.this;

		public final void onClick(View v) {
			// The text is stored in the activity field so that the dialog's listener can read it
			// later. Trimming makes input such as "   " count as empty and be refused.
			commentText = commentEdit.getText().toString().trim();
			if (commentText.length() == 0) {
				Toast.makeText(outer, getString(R.string.comment_tip2), Toast.LENGTH_SHORT).show();
				return;
			}
			new AlertDialog.Builder(outer).setIcon(R.drawable.danqootip).setTitle(R.string.comment_title)
					.setMessage(R.string.comment_tip1)
					.setPositiveButton(R.string.sure, new ConfirmCommentListener(this))
					.setNegativeButton(R.string.cancel, null).show();
		}
	}
}
