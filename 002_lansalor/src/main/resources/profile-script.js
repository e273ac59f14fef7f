// Profile pages: their tabs, the list of profiles, and profile export, import and view.
// A page sets activeProfile, currentProfile, allProfiles and licenseType before it loads this script.

var profileTabs = [['profile-select.html', 'Select'], ['profile-create.html', 'Create'],
                   ['profile-rename.html', 'Rename'], ['profile-export.html', 'Export'],
                   ['profile-import.html', 'Import'], ['profile-view.html', 'View'],
                   ['profile-reset.html', 'Reset'], ['profile-delete.html', 'Delete']];

function writeProfileHeader(page) {
    writeHeader('profile-select.html');
    writeTabs('subtabs', profileTabs, page);
    document.write('<p class="note">Your license type is ' + licenseType + '. Your current profile is ' +
                   activeProfile + '.</p>\n');
}

// the options of a profile choice list; a trailing '*' marks a profile that also has a system copy
function writeProfileOptions() {
    var html = '';
    for (var i = 0; i < allProfiles.length; i++) {
        var name = allProfiles[i].replace(/\*$/, '');
        html += '<option value="' + name + '"' + (name == currentProfile ? ' selected' : '') + '>' +
                allProfiles[i] + '</option>';
    }
    document.write(html);
}

function postForm(url, data, done) {
    var xhr = new XMLHttpRequest();
    xhr.open('POST', url);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function() {
        done(xhr.responseText);
    };
    xhr.send(data);
}

function exportProfile() {
    var name = document.getElementById('profile').value;
    var id = String(new Date().getTime());
    location.href = encodeURIComponent(name) + '.profile?platform=' + encodeURIComponent(navigator.platform) +
                    '&id=' + id;
    postForm('xhr-monitor-export', 'id=' + id, function(result) {
        document.getElementById('message').textContent = result != '' ? result :
                                                           'Profile ' + name + ' has been exported';
    });
}

function importProfile() {
    var file = document.getElementById('importfile').files[0];
    if (file == null) {
        return;
    }
    var reader = new FileReader();
    reader.onload = function() {
        postForm('xhr-check-profile', 'fileName=' + encodeURIComponent(file.name) +
                 '&fileData=' + encodeURIComponent(reader.result), function(result) {
            if (result != '') {
                document.getElementById('message').innerHTML = result;
                return;
            }
            var form = document.forms['importform'];
            form.elements['filename'].value = file.name;
            form.elements['filedata'].value = reader.result;
            form.submit();
        });
    };
    reader.readAsText(file);
}

function viewProfile() {
    location.href = encodeURIComponent(document.getElementById('profile').value) + '.profile';
}
