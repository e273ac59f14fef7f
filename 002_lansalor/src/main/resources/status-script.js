// Shared by the configuration pages: the style sheets and the page header with its tabs.
// A page sets displayName and configOptions before it loads this script.

var siteName = configOptions.indexOf('propertiesTab') >= 0 ? 'site2' : 'site';

document.write('<link rel="stylesheet" type="text/css" href="' + siteName + '.css">');
if (navigator.platform.indexOf('Win') == 0) {
    document.write('<link rel="stylesheet" type="text/css" href="' + siteName + '-win.css">');
}
else if (navigator.platform.indexOf('Mac') == 0) {
    document.write('<link rel="stylesheet" type="text/css" href="' + siteName + '-mac.css">');
}

var mainTabs = [['/', 'Status'], ['properties-server.html', 'Properties'], ['profile-select.html', 'Profiles'],
                ['license.html', 'License'], ['streamer.html', 'MinimStreamer']];

function writeTabs(className, tabs, activeTab) {
    var html = '<div class="' + className + '">';
    for (var i = 0; i < tabs.length; i++) {
        html += '<a href="' + tabs[i][0] + '"' + (tabs[i][0] == activeTab ? ' class="active"' : '') + '>' +
                tabs[i][1] + '</a>';
    }
    document.write(html + '</div>\n');
}

function writeHeader(activeTab) {
    document.write('<div class="header"><img src="minim.png" alt=""> LansaLor Configuration: ' +
                   displayName + '</div>\n');
    writeTabs('tabs', mainTabs, activeTab);
}

function writeStatusHeader() {
    writeHeader('/');
}

// runs when a page has loaded and no relaunch is in progress (see relaunch-script.js)
function bodyOnLoad() {
}
