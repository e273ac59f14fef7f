// Properties pages: one field per line of each property value, and the save, cancel and restart buttons.
// A page sets resourcePage, propertyNames, propertyValues, unsavedValues, enabledProperties,
// propertySaved, restartNeeded and errorId before it loads this script.

function writePropertiesHeader() {
    if (resourcePage == 'streamer-properties.html') {
        writeHeader('streamer.html');
        writeTabs('subtabs', [['streamer-about.html', 'About'], ['streamer-properties.html', 'Properties']],
                  resourcePage);
    }
    else {
        writeHeader('properties-server.html');
        writeTabs('subtabs', [['properties-server.html', 'Server'], ['properties-advanced.html', 'Advanced'],
                              ['properties-system.html', 'System']], resourcePage);
    }
}

// values come HTML-encoded once more than an attribute needs
function htmlDecode(s) {
    var text = document.createElement('textarea');
    text.innerHTML = s;
    return text.value;
}

function writeProperties() {
    var html = '<form name="propertiesform" action="' + resourcePage + '" method="post">\n<table>\n';
    for (var i = 0; i < propertyNames.length; i++) {
        var value = unsavedValues[i] != null ? unsavedValues[i] : propertyValues[i];
        var lines = htmlDecode(value != null ? value : '').split('\n');
        var enabled = enabledProperties == null || enabledProperties.indexOf(propertyNames[i]) >= 0;
        html += '<tr><td>' + propertyNames[i] + '</td><td>';
        for (var j = 0; j < lines.length; j++) {
            html += '<input type="text" size="50" name="' + propertyNames[i] + '" value="' + lines[j] + '"' +
                    (enabled ? '' : ' disabled') + '><br>';
        }
        if (enabled) {
            html += '<button type="button" value="' + propertyNames[i] + '" onclick="addLine(this)">+</button>';
        }
        html += '</td></tr>\n';
    }
    html += '</table>\n';
    if (propertySaved) {
        html += '<p class="note">Your changes have been saved.</p>\n';
    }
    if (restartNeeded) {
        html += '<p class="note">A restart of LansaLor is needed to apply the changes: click Restart.</p>\n';
    }
    html += '<p><button class="medium" type="submit" name="sub" value="save">Save</button> ' +
            '<button class="medium" type="submit" name="sub" value="cancel">Cancel</button>';
    if (restartNeeded) {
        html += ' <button class="medium" type="submit" name="sub" value="restart">Restart</button>';
    }
    document.write(html + '</p>\n</form>\n');

    // an error id is a property name, with ":<line>" for a line of a multi-line value
    if (errorId != null) {
        var parts = errorId.split(':');
        var fields = document.getElementsByName(parts[0]);
        var field = fields[parts.length > 1 ? parseInt(parts[1]) : 0] || fields[0];
        if (field != null) {
            field.className = 'error';
            field.focus();
        }
    }
}

// another line for a multi-line value; each line is sent as a field of the same name
function addLine(button) {
    var field = document.createElement('input');
    field.type = 'text';
    field.size = 50;
    field.name = button.value;
    button.parentNode.insertBefore(field, button);
    button.parentNode.insertBefore(document.createElement('br'), button);
}
