// MinimStreamer about page: its status, its license expiry and the install or remove button.
// The page sets streamerStatus, streamerExpiry and streamerExpired before it loads this script.

function writeStreamerAbout() {
    var html;
    if (streamerStatus == 'running') {
        html = '<p>MinimStreamer is running. To change its settings, select ' +
               '<a href="streamer-properties.html">Properties</a>.</p>\n';
    }
    else if (streamerStatus == 'installed') {
        html = '<p>MinimStreamer is installed.</p>\n';
    }
    else if (streamerStatus == 'inactive') {
        html = '<p>MinimStreamer is installed but not active.</p>\n';
    }
    else if (streamerStatus == 'disabled') {
        html = '<p>MinimStreamer is installed but disabled.</p>\n';
    }
    else {
        html = '<p>MinimStreamer is not installed.</p>\n';
    }
    if (streamerExpiry != '') {
        html += '<p>Your MinimStreamer license ' + (streamerExpired ? 'expired' : 'expires') + ' on ' +
                streamerExpiry + '.</p>\n';
    }
    html += '<form action="streamer-about.html" method="post">\n<p>';
    if (streamerStatus == '') {
        html += '<button class="medium" type="submit" name="sub" value="install">Install</button>';
    }
    else {
        html += '<button class="medium" type="submit" name="sub" value="remove">Remove</button>';
    }
    document.write(html + '</p>\n</form>\n');
}
