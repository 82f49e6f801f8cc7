// The loading screens: the app reports the download of the content database with these.
function updateDlProgress(percent) { setText('progress', percent + ' %'); }
function updateFileSize(size) { setText('filesize', size); }
function updateTotalFiles(n) { setText('files_total', n); }
function updateCompletedFiles(n) { setText('files_done', n); }
function updateCopyProgress(percent) { setText('copy', percent + ' %'); }
function showPausedDownload() { setText('state', 'Download wartet…'); }
function hideDownloadCancel() { show('cancel', false); }
function updateDlError(message) { setText('state', message); }
function updateDlDone() { setText('state', 'Download abgeschlossen.'); }
function updateCopyDone() { setText('state', 'Installiert.'); menu('dashboard'); }
function slideNext() { show('start', false); show('running', true); }
var mySwiper = { slideTo: function (n) { slideNext(); } };
function download() { slideNext(); show('cancel', true); call('download_db'); }
function update() { slideNext(); show('cancel', true); call('download_updates'); }
function cancel() { call('cancel_downloads'); show('running', false); show('start', true); }
function loadingScreen(intro, action, label) {
    document.write('<div id="start"><p>' + intro + '</p><button onclick="' + action + '()">' + label + '</button></div>'
        + '<div id="running" style="display:none"><p id="state">Download läuft…</p>'
        + '<p>Größe: <span id="filesize"></span>, geladen: <span id="progress">0 %</span>, installiert: <span id="copy">0 %</span>'
        + ' (<span id="files_done">0</span> von <span id="files_total">0</span> Dateien)</p>'
        + '<button id="cancel" onclick="cancel()">Abbrechen</button></div>');
}
