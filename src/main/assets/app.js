// Shared by every view: the bridge, and the functions the app calls on all views.
function call(name, args, success, error) {
    Android.callAndroidFunction(name, JSON.stringify(args || []), success || null, error || null);
}
function onSuccess(json) {}
function onError(json) { console.log(json); }
function $(id) { return document.getElementById(id); }
function setText(id, value) { if ($(id)) $(id).textContent = value; }
function show(id, visible) { if ($(id)) $(id).style.display = visible ? '' : 'none'; }
function decode(b64) { return decodeURIComponent(escape(atob(b64))); }
var profile = {}, session = {};
function propagateProfileData(json) {
    (json ? JSON.parse(json) : []).forEach(function (row) { profile[row.key] = row.value; });
}
function propagateSessionData(json) { session = JSON.parse(json); setText('session_email', session.email || ''); }
function userIsAuthorized(ok) { document.body.className = ok ? 'authorized' : 'not_authorized'; }
function propagateMenu(json) {}
function updatesAvailable(json) {
    var info = JSON.parse(json);
    setText('updates', info.totalbytes > 0 ? 'Aktualisierung verfügbar: ' + info.totalsize : '');
}
function closeNotification() { show('notification', false); }
function setFontsize(size) { document.body.style.fontSize = size + '%'; if ($('fontsize')) $('fontsize').value = size; }
function magnify() { setFontsize(Math.min(140, parseInt(document.body.style.fontSize || '100') + 10)); }
function demagnify() { setFontsize(Math.max(60, parseInt(document.body.style.fontSize || '100') - 10)); }
function magnify_abs(json) { setFontsize(JSON.parse(json).value); }
function scrollToTop() { window.scrollTo(0, 0); }
function sentToBack() {}
function broughtToFront() {}
function unloaded() {}
function article(url) { call('click', ['article', url]); }
function menu(name) { call('menuclick', Array.prototype.slice.call(arguments)); }
