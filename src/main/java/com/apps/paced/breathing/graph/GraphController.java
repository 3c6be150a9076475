/*
 * Turns a Profile's four phase durations into a breathing curve on the GraphView and moves a
 * marker along it. updateProfile builds five cumulative edge times paired with the fixed levels 0,
 * 1, 1, 0, 0, so the curve rises over inhale, stays high over the hold, falls over exhale and
 * stays low over hold-out. updateMarker maps a time and a phase code to a height on that curve.
 * The stored line and rectangle colors reach the view only at the next updateProfile or
 * updateMarker call.
 */
package com.apps.paced.breathing.graph;

import android.app.Activity;

import com.apps.paced.breathing.R;
import com.apps.paced.breathing.profiles.Profile;

/**
 * Controller for the GraphView
 */
public final class GraphController {
    private GraphView graphView;
    private Activity activity;

    private int lineColor;
    private int rectColor;

    /**
     * Curve height at each phase edge: low at start, top after inhale, still top after the hold,
     * low after exhale and after hold-out.
     */
    private static final float[] phaseLevels = {
            0f, 1f, 1f, 0f, 0f
    };

    public GraphController(Activity activity) {
        this.activity = activity;
        graphView = (GraphView) activity.findViewById(R.id.graph_view);
        rectColor = this.activity.getResources().getColor(R.color.rect_color_dark);
        lineColor = this.activity.getResources().getColor(R.color.graph_line_color_dark);
    }

    public final void setCircleColor(int circleColor) {
        graphView.setCircleColor(circleColor);
    }

    /**
     * Update the graph with the given profile. This will trigger the graph to redraw itself if needed.
     */
    public final synchronized void updateProfile(Profile newProfile) {
        // Edge times are running sums, e.g. inhale 3000, holdIn 1000, exhale 3000 and holdOut 1000
        // give 0, 3000, 4000, 7000, 8000.
        float[] newEdgeTimes = new float[5];
        newEdgeTimes[0] = 0;
        newEdgeTimes[1] = newProfile.inhale;
        newEdgeTimes[2] = newProfile.inhale + newProfile.holdIn;
        newEdgeTimes[3] = newProfile.inhale + newProfile.holdIn + newProfile.exhale;
        newEdgeTimes[4] = newProfile.inhale + newProfile.holdIn + newProfile.exhale
                + newProfile.holdOut;

        graphView.setData(newEdgeTimes, phaseLevels, lineColor);
    }

    /**
     * Update the position of the marker and trigger a redraw of the graph.
     */
    public final void updateMarker(Profile profile, float timePosition,
            int phase) {
        float targetChange;
        switch (phase) {
            // Only codes 5, 6 and 7 move the marker off zero. For inhale the height is the elapsed
            // fraction, e.g. 1500 into a 3000 inhale gives 0.5.
            case 5: // inhale
                targetChange = timePosition / profile.inhale;
                break;
            case 6: // hold after inhale
                targetChange = 1;
                break;
            case 7: // exhale
                // Exhale counts from the end of the hold and falls from 1, e.g. time 5500 with
                // 3000/1000/3000 gives 1 - 1500/3000 = 0.5.
                targetChange = (float) (1.0 - (timePosition - profile.inhale - profile.holdIn)
                        / profile.exhale);
                break;
            default:
                targetChange = 0;
                break;
        }

        // timePosition sets the horizontal position, in the same units as the edge times, and
        // targetChange sets the height on the 0 to 1 level scale.
        graphView.setCurrentAndTarget(timePosition, targetChange, rectColor);
    }

    public final void setTargetLineColor(int primaryBright) {
        graphView.setTargetLineColor(primaryBright);
    }

    /**
     * Only stored here; the view gets it at the next updateMarker call.
     */
    public final void setRectColor(int rectColor) {
        this.rectColor = rectColor;
    }

    /**
     * Only stored here; the view gets it at the next updateProfile call.
     */
    public final void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

}
