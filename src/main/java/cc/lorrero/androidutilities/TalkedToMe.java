/*
 * Tells a TalkToMe caller that speech ended, with false when the engine could not be used.
 */
package cc.lorrero.androidutilities;

public interface TalkedToMe {
	abstract public void onTalkedToMe(boolean spokeOK);
}
