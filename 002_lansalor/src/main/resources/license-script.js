// License pages: the details link that the license text of a full license carries.

function licenseDetails(key) {
    var form = document.createElement('form');
    form.action = 'https://shop.example/license-details.php';
    form.method = 'post';
    form.target = '_blank';
    form.style.display = 'none';
    form.innerHTML = '<input type="hidden" name="key" value="' + key + '">' +
                     '<input type="hidden" name="sub" value="show_details">';
    document.body.appendChild(form);
    form.submit();
    return false;
}
