/*
 * Receives the outcome of a MetadataTask for one AudioItem on behalf of an Audio291202. A result
 * clears the activity's pending task and item before it asks the activity to show that item's info
 * with the metadata. An error changes no pending state on the activity.
 */
package com.melnedex.pbdsmguiyw;

/** Inner adapter class.
	Callback receiving the result of the metadata task. */
final class Audio291202MetadataListener implements MetadataTask.ResultListener
{
	final Audio291202 activity;
	final AudioItem item;

	Audio291202MetadataListener(Audio291202 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch(errorCode)
		{
			// Only error codes -3 and -1 keep the returned HTML on the activity; other codes are
			// ignored.
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
