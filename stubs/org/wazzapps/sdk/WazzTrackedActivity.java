// Stand-in for the Wazzapps SDK's tracked-activity interface (served by no registry here).
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}
