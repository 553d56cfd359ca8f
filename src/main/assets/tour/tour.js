// Functions the app calls through "javascript:" URLs (ScheduleFragment, ProductFragment, Products).
// Taps go back to the app as click:// links: click://<lang>_flag, click://paypal, click://list/<id>,
// click://blog/<id>.
function byId(id) { return document.getElementById(id); }
function show(id, on) { var e = byId(id); if (e) e.style.display = on ? '' : 'none'; }

// 0 = schedule / profile, 1 = products, 2 = articles
function setView(n) { show('view0', n == 0); show('view1', n == 1); show('view2', n == 2); }
function setValue(id, text) { var e = byId(id); if (e) e.textContent = text; }
function displayPrice(on) { show('priceRow', on); }
function displayAttendees(on) { show('attendeesRow', on); }
function displayAgeRange(on) { show('ageRow', on); }
function singleDay(on) { show('singleDayRow', on); show('multiDayRow', !on); }
function setEnabled(method, on) { show(method, on); }

function showFlags(langs) {
    var box = byId('flags');
    if (!box) return;
    box.textContent = '';
    for (var i = 0; i < langs.length; i++) {
        var a = document.createElement('a');
        a.id = 'flag_' + langs[i];
        a.className = 'flag';
        a.textContent = langs[i].toUpperCase();
        box.appendChild(a);
    }
}
function activateFlags(langs) {
    for (var i = 0; i < langs.length; i++) {
        var a = byId('flag_' + langs[i]);
        if (a) a.href = 'click://' + langs[i] + '_flag';
    }
}
function setFlagSelected(lang) {
    var flags = document.getElementsByClassName('flag');
    for (var i = 0; i < flags.length; i++) {
        flags[i].className = flags[i].id == 'flag_' + lang ? 'flag selected' : 'flag';
    }
}

// kind 'list' (products) or 'blog' (articles)
function setServicesList(items, kind) {
    var box = byId(kind);
    if (!box) return;
    box.textContent = '';
    for (var i = 0; i < items.length; i++) {
        var it = items[i];
        var a = document.createElement('a');
        a.className = 'item';
        a.href = 'click://' + kind + '/' + it.id;
        if (it.imageUrl) {
            var img = document.createElement('img');
            img.src = it.imageUrl;
            a.appendChild(img);
        }
        var t = document.createElement('b');
        t.textContent = it.title || '';
        a.appendChild(t);
        if (it.price !== undefined && it.price !== null && it.price !== '') {
            var p = document.createElement('div');
            p.textContent = it.price + ' ' + (it.currency || '');
            a.appendChild(p);
        }
        var d = document.createElement('div');
        d.textContent = it.description || '';
        a.appendChild(d);
        box.appendChild(a);
    }
}
