// The article pages (view_article, view_articlena): their tools and the functions the app calls on them.
var data = document.currentScript.dataset, slug = data.slug.replace('content://pschyrembel/', '');
function title() { return (document.querySelector('h1') || {}).textContent || ''; }
document.write('<div id="tools"><button onclick="call(\'goback\')">Zurück</button>'
    + '<button onclick="call(\'addtofavs\', [slug, title(), \'article\'])">Merken</button>'
    + '<button onclick="call(\'render_pdf\', [slug])">PDF</button>'
    + '<button onclick="call(\'click\', [\'feedback\', slug, title()])">Feedback</button>'
    + '<button onclick="call(\'debug\', [\'share\', data.url, title()])">Teilen</button><span id="pdf"></span></div>');
window.addEventListener('load', function () {
    call('addtohistory', [slug, title(), 'article']);
    call('moreresults', [title(), data.url]);
});
function moreResultsAvailableCallback(n) { $('more').style.display = n > 0 ? '' : 'none'; $('more').textContent = n + ' weitere Treffer'; }
function moreResults() { menu('more_results', title(), data.url); }
function showSummaryBubble(json) { var s = JSON.parse(json); $('summary').innerHTML = '<b>' + s.title + '</b>' + decode(s.html); }
function show_pdf(running) { setText('pdf', running ? 'PDF wird erstellt…' : 'PDF fehlgeschlagen.'); }
function close_pdf() { setText('pdf', ''); }
function feedback_success(ok) {}
