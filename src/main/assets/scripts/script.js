// Tells the app that the page is ready: it hides the spinner and shows the page and its controls.
$(function () {
    Android.pageLoaded();
});
