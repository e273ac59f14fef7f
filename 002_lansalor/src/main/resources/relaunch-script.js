// After a package install or removal the server relaunches: wait until it has stopped
// answering and answers again, then load the page afresh.

function relaunchServer() {
    var stopped = false, tries = 0;
    var timer = setInterval(function() {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', 'favicon.ico');
        xhr.timeout = 2000;
        xhr.onload = function() {
            if (stopped || ++tries >= 30) {
                clearInterval(timer);
                location.replace(location.pathname);
            }
        };
        xhr.onerror = xhr.ontimeout = function() {
            stopped = true;
        };
        xhr.send();
    }, 2000);
}
