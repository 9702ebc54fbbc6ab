/*
 * Turns a marker's distance, screen position and occlusion into a target opacity from 0 to 1, and
 * eases a stored per-frame value toward that target over time.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

public class MarkerVisibility {
    public static final double FADE_DISTANCE=3.0;

    private MarkerVisibility(){}

    public static float eased(double value){
        var t=Math.max(0.0,Math.min(1.0,value));
        return (float)(t*t*(3.0-2.0*t));
    }

    public static float target(double distance,double centerDistance,boolean inside,boolean occluded){
        var distanceVisibility=eased(distance/FADE_DISTANCE);
        // Near the crosshair the label dims: at 0.035 screens the factor is 0.75; from 0.12
        // outward it is 1.0. Occlusion multiplies by 0.75.
        var centerVisibility=inside?eased((centerDistance-0.035)/0.085):0.0F;
        var centerMultiplier=inside?0.25F*(1.0F-centerVisibility):0.0F;
        var occlusion=occluded?0.75F:1.0F;
        return distanceVisibility*(occlusion-centerMultiplier);
    }

    public static float approach(float current,float target,double elapsedSeconds){
        return current+(target-current)*(float)(1.0-Math.exp(-Math.max(0.0,elapsedSeconds)/0.10));
    }

    public static float iconEmphasis(float itemEmphasis){
        return 0.70F+0.30F*Math.max(0.0F,Math.min(1.0F,itemEmphasis));
    }

}
