// Stand-in for the MaterialShowcaseView library's IShowcaseListener (uk.co.deanwild, not served):
// told when a showcase is shown and when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
