/*
 * Walks a respondent through the project's event list one event at a time. For each event it shows
 * the question header and swaps a child fragment, chosen by the event's type, into the container.
 * The position field indexes the current event: onActivityCreated may move it past a stored
 * breakpoint, getNext renders it, and onEvent (the EventListener callback) advances it through
 * getNextPosition. Screen recording runs either for the whole session or for single events. Once
 * stopScreenRecording is called, this fragment moves on only when captureEnd runs; the endSession
 * and endSessionFromBreakpoint flags tell it which screen to open after the upload.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AffectivaDetectorListener;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.AppScreenCaptureListener;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.fragment.EventFragments.EventCameraFragment;
import co.altaro.idinsights.fragment.EventFragments.EventCameraVideoFragment;
import co.altaro.idinsights.fragment.EventFragments.EventImageFragment;
import co.altaro.idinsights.fragment.EventFragments.EventImageScrollFragment;
import co.altaro.idinsights.fragment.EventFragments.EventLinkFragment;
import co.altaro.idinsights.fragment.EventFragments.EventOpenEndedFragment;
import co.altaro.idinsights.fragment.EventFragments.EventSpeechFragment;
import co.altaro.idinsights.fragment.EventFragments.EventTextFragment;
import co.altaro.idinsights.fragment.EventFragments.EventTextGroupFragment;
import co.altaro.idinsights.fragment.EventFragments.EventVideoFragment;
import co.altaro.idinsights.server.Model.Breakpoint;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.Writer;
import co.altaro.idinsights.utils.Utils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class EventsFragment extends Fragment implements EventListener {

    TextView question;
    AppListener listener = null;
    AffectivaDetectorListener affectivaDetectorListener = null;
    AppScreenCaptureListener appScreenCaptureListener = null;
    /**
     * Index into Project.getEvents() of the event being shown. For a grouped TEXT event, getNext
     * sets it to the group's last index, so the next increment lands after the group.
     */
    int position = 0;

    // screen recording
    boolean appVideoIsCapturing = false;
    /**
     * True only while a per-event recording runs; appVideoIsCapturing above marks a whole-session
     * recording instead. onEvent checks this flag to stop the recording rather than advance.
     */
    boolean videoIsCapturing = false;
    /**
     * Local path of the latest recording, used for both recording and upload; filenameToSave is
     * the name sent with the upload. Each new recording overwrites both, so captureEnd always
     * uploads the most recent one.
     */
    String filename = "";
    String filenameToSave = "";
    Dialog progress;
    /**
     * Set when stopping the session recording should end the flow instead of moving on; captureEnd
     * reads it after the upload. endSessionFromBreakpoint then picks BREAKPOINT_MESSAGE over END.
     */
    private boolean endSession = false;
    private boolean endSessionFromBreakpoint = false;

    public static EventsFragment getInstance() {
        return new EventsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("appdev", "ON CREATE: EventsFragment");
        return inflater.inflate(R.layout.a_fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        question = (TextView) view.findViewById(R.id.question);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is created here but shown and dismissed only by captureEnd around the upload.
        progress = Utils.makeProgressDialogVideoIsUploading(getActivity());

        if (Project.getInstance().isContinueSession()) {
            // Resuming a session: the stored breakpoint event id for this project and respondent
            // is matched to a project breakpoint and then to an event index. The session restarts
            // on the event after it. For example, a breakpoint on the event at index 3 gives
            // position 4.
            Breakpoint breakpoint = Breakpoint.find(
                    Project.getInstance().getBreakpoints(),
                    DBAdapter.getInstance().Breakpoint().getEventId(
                            Project.getInstance().getId(),
                            Project.getInstance().getRespondent().getId()
                    )
            );
            if (breakpoint != null) {
                List<Event> events = Project.getInstance().getEvents();
                for (int i = 0; i < events.size(); i++) {
                    if (events.get(i).getId() == breakpoint.getEventId()) {
                        position = i;
                        break;
                    }
                }
                position++;

                // If the breakpoint was on the last event, nothing is left to show. The stored
                // breakpoint is cleared and navigation goes straight to END. The return also skips
                // starting any screen recording and getNext.
                if (position >= Project.getInstance().getEvents().size()) {
                    DBAdapter.getInstance().Breakpoint().delete(
                            Project.getInstance().getId(),
                            Project.getInstance().getRespondent().getId()
                    );
                    listener.from(Navigation.END);
                    return;
                }
            }
        }

        // screen capture
        if (!Project.getInstance().getRespondent().isTestMode() && Project.getInstance().getBooleanAttr("CAPTURE_VIDEO", false)) {
            // Whole-session recording starts only outside test mode and when the project's
            // CAPTURE_VIDEO attribute is true. The file is keyed by session id alone.
            filename = MyFile.getScreenCaptureVideoFile(Project.getInstance().getSessionId()).getPath();
            filenameToSave = MyFile.getScreenCaptureVideoFileName(Project.getInstance().getSessionId());
            appVideoIsCapturing = true;
            appScreenCaptureListener.startScreenRecording(filename);
            Log.d("appdev", "Start app capture " + filename);
        }

        // Renders the event at position, which is 0 unless a breakpoint moved it.
        getNext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement all three interfaces, or these casts throw
        // ClassCastException.
        listener = (AppListener) activity;
        affectivaDetectorListener = (AffectivaDetectorListener) activity;
        appScreenCaptureListener = (AppScreenCaptureListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // All three references point to the host activity and are null from detach onwards.
        listener = null;
        affectivaDetectorListener = null;
        appScreenCaptureListener = null;
    }

    /**
     * Shows the event at position. Per-event recording starts only when project-level capture is
     * off, so the two kinds never run together. It also needs test mode off and the event's own
     * CAPTURE_VIDEO attribute. That file name includes the event id.
     */
    private void getNext() {
        final Event event = Project.getInstance().getEvents().get(position);

        // screen capture
        if (!Project.getInstance().getRespondent().isTestMode() && !Project.getInstance().getBooleanAttr("CAPTURE_VIDEO", false)) {
            if (event.getBooleanAttr("CAPTURE_VIDEO", false)) {
                filename = MyFile.getScreenCaptureVideoFile(Project.getInstance().getSessionId(), event.getId()).getPath();
                filenameToSave = MyFile.getScreenCaptureVideoFileName(Project.getInstance().getSessionId(), event.getId());
                videoIsCapturing = true;
                appScreenCaptureListener.startScreenRecording(filename);
            }
        }

        Log.d("appdev", "Video is capturing = " + videoIsCapturing);

        // Every type shows the event question here first; the grouped TEXT branch then overwrites
        // it with the group name.
        question.setText(event.getQuestion());

        // A type matching no case commits no new child fragment; only the question text changes.
        switch (event.getType()) {
            case "TEXT":
                question.setVisibility(View.VISIBLE);
                // Events outside a one-screen group get their own text fragment; the others are
                // shown together in one group fragment.
                if (event.getGroupId() == Event.NOT_IN_ONE_SCREEN_GROUP) {
                    // not grouped event
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.container,
                                    EventTextFragment.getInstance(position))
                            .commit();
                } else {
                    // display group question
                    question.setText(event.getGroupName());
                    // get all events in this group
                    int groupId = event.getGroupId();
                    // Scans forward from position while the group id still matches, so i ends at
                    // the first index outside the group or at the list size. For example, with
                    // position 2, events 2 to 4 in the group and event 5 outside it, i ends as 5.
                    int size = Project.getInstance().getEvents().size();
                    int i = position;
                    while (i < size) {
                        if (Project.getInstance().getEvents().get(i).getGroupId() != groupId) {
                            break;
                        }
                        i++;
                    }
                    // now i points to next event that is not in group
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.container,
                                    EventTextGroupFragment.getInstance(position))
                            .commit();
                    // The group fragment was already created with the group's first index.
                    // Position now moves to the group's last index (4 in the example), and
                    // getNextPosition checks that event for a breakpoint before adding 1. This
                    // gives 5.
                    position = i - 1; // and then we add 1 when element is answer
                }
                break;
            case "IMAGE":
                // SHOW_QUESTION defaults to true; false hides the header for this event. VIDEO and
                // LINK follow the same rule.
                if (event.getBooleanAttr("SHOW_QUESTION", true)) {
                    question.setVisibility(View.VISIBLE);
                } else {
                    question.setVisibility(View.GONE);
                }
                // The IMAGE_SCROLL special picks the scrolling image fragment; any other value
                // gets the plain image fragment.
                if (event.getSpecial().equals("IMAGE_SCROLL")) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.container,
                                    EventImageScrollFragment.getInstance(position))
                            .commit();
                } else {
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.container,
                                    EventImageFragment.getInstance(position))
                            .commit();
                }
                break;
            case "VIDEO":
                if (event.getBooleanAttr("SHOW_QUESTION", true)) {
                    question.setVisibility(View.VISIBLE);
                } else {
                    question.setVisibility(View.GONE);
                }
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.container,
                                EventVideoFragment.getInstance(position))
                        .commit();
                break;
            case "SPEECH":
                question.setVisibility(View.VISIBLE);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.container,
                                EventSpeechFragment.getInstance(position))
                        .commit();
                break;
            case "OPEN_ENDED":
                question.setVisibility(View.VISIBLE);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.container,
                                EventOpenEndedFragment.getInstance(position))
                        .commit();
                break;
            case "CAMERA":
                // Affectiva is stopped before a camera screen opens; getNextPosition restarts it
                // once a camera event is done. CAMERA_VIDEO below does the same.
                affectivaDetectorListener.stopAffectivaIfRunning();
                question.setVisibility(View.VISIBLE);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.container,
                                EventCameraFragment.getInstance(position))
                        .commit();
                break;
            case "CAMERA_VIDEO":
                affectivaDetectorListener.stopAffectivaIfRunning();
                question.setVisibility(View.VISIBLE);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.container,
                                EventCameraVideoFragment.getInstance(position))
                        .commit();
                break;
            case "LINK":
                if (event.getBooleanAttr("SHOW_QUESTION", true)) {
                    question.setVisibility(View.VISIBLE);
                } else {
                    question.setVisibility(View.GONE);
                }
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.container,
                                EventLinkFragment.getInstance(position))
                        .commit();
                break;
        }
    }

    @Override
    public void onEvent() {
        // screen capture
        if (videoIsCapturing) {
            Log.d("appdev", "End video capturing!");
            videoIsCapturing = false;
            endSession = false;
            appScreenCaptureListener.stopScreenRecording();
        } else {
            getNextPosition();
        }
    }

    /**
     * Runs after the event at position is finished. It restarts Affectiva after camera events,
     * then checks the finished event for a breakpoint. Only if there is none does it move to the
     * next event or end the session.
     */
    private void getNextPosition() {
        // check if next is breakpoint
        Event event = Project.getInstance().getEvents().get(position);
        if (event.getType().equals("CAMERA") || event.getType().equals("CAMERA_VIDEO")) {
            affectivaDetectorListener.startAffectivaIfEnabled();
        }
        Breakpoint breakpoint = Breakpoint.find(Project.getInstance().getBreakpoints(), event.getId());
        // At a breakpoint, the stored row for this project and respondent is deleted and
        // re-inserted with this event id, so only one stays. onActivityCreated later resumes after
        // this event. Position is not advanced.
        if (breakpoint != null) {
            // store position here, also clean old one if exists
            DBAdapter.getInstance().Breakpoint().delete(
                    Project.getInstance().getId(),
                    Project.getInstance().getRespondent().getId()
            );
            DBAdapter.getInstance().Breakpoint().insert(
                    Project.getInstance().getId(),
                    Project.getInstance().getRespondent().getId(),
                    Project.getInstance().getSessionId(),
                    event.getId()
            );
            // end session
            if (appVideoIsCapturing) {
                appVideoIsCapturing = false;
                endSessionFromBreakpoint = true;
                endSession = true;
                appScreenCaptureListener.stopScreenRecording();
            } else {
                listener.from(Navigation.BREAKPOINT_MESSAGE);
            }
            return;
        }
        // check if next event exists
        position++;
        // Past the last event the stored breakpoint is cleared, so a later continued session finds
        // none and starts from the first event.
        if (position >= Project.getInstance().getEvents().size()) {
            // if it is last event, remove latest breakpoint if exists
            DBAdapter.getInstance().Breakpoint().delete(
                    Project.getInstance().getId(),
                    Project.getInstance().getRespondent().getId()
            );
            // end session
            if (appVideoIsCapturing) {
                // Same wait for captureEnd as at a breakpoint, but endSessionFromBreakpoint false
                // sends it to END.
                appVideoIsCapturing = false;
                endSessionFromBreakpoint = false;
                endSession = true;
                appScreenCaptureListener.stopScreenRecording();
            } else {
                listener.from(Navigation.END);
            }
        } else {
            getNext();
        }
    }

    /**
     * Uploads the recording with the progress dialog showing. Success and failure are handled the
     * same way: dismiss the dialog, then either open the screen chosen by the end flags or
     * continue with getNextPosition. A failed upload therefore does not stop the flow.
     */
    public void captureEnd() {
        progress.show();
        Writer.postVideo(filename, filenameToSave, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("appdev", new String(responseBody));
                progress.dismiss();
                // endSession true means the whole-session recording was stopped at a breakpoint or
                // after the last event; false means a per-event recording and the next event
                // follows.
                if (endSession) {
                    if (endSessionFromBreakpoint) {
                        listener.from(Navigation.BREAKPOINT_MESSAGE);
                    } else {
                        listener.from(Navigation.END);
                    }
                } else {
                    getNextPosition();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // responseBody is null when the request fails without a response
                Log.d("appdev", statusCode + " -> " + (responseBody != null ? new String(responseBody) : ""));
                progress.dismiss();
                if (endSession) {
                    if (endSessionFromBreakpoint) {
                        listener.from(Navigation.BREAKPOINT_MESSAGE);
                    } else {
                        listener.from(Navigation.END);
                    }
                } else {
                    getNextPosition();
                }
            }
        });
    }

}
