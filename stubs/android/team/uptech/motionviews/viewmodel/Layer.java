// Small working replacement for the motion-views library's Layer (not served by the registry), written from the app's callers: the model behind an entity.
package team.uptech.motionviews.viewmodel;

public class Layer {
}
