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
