// Stand-in for the Monsoon server (a CouchDB behind Apache) for tests and the example.
// An in-memory PouchDB served by express-pouchdb, plus what the Java client needs on top:
// the Apache path layout, `_id`/`_rev` first in documents, logins of legacy users
// (password_sha/salt) through _session, and the databases with their design documents.
'use strict';

const crypto = require('crypto');
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const wrappers = require('pouchdb-wrappers');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-adapter-http'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'));
const setup = require('./design-docs.json');

const PORT = Number(process.env.MONSOON_PORT || 5985);

// express-pouchdb keeps its config and log in memory / nowhere. Its own user database is a
// private one, so `_users` and `users` stay plain databases that hold the legacy user documents.
const couch = expressPouchDB({ inMemoryConfig: true, logPath: '/dev/null' });

// GET of a document answers with `_id` and `_rev` first, as CouchDB writes them. A view query
// with a key range runs without its range and limit, which are applied here in CouchDB's order.
couch.dbWrapper.registerWrapper((name, db, next) => {
  wrappers.installWrapperMethods(db, { get: (orig) => orig().then(idAndRevFirst), query: inCouchOrder });
  return next();
});

// CouchDB orders view keys null, false, true, numbers, strings (ICU: "a" < "A" < "aa" < "b"),
// arrays (element by element); PouchDB compares strings by code point. Objects are no keys here.
const icu = new Intl.Collator('en');
const rank = (v) => (v === null ? 0 : v === false ? 1 : v === true ? 2 : typeof v === 'number' ? 3
  : typeof v === 'string' ? 4 : Array.isArray(v) ? 5 : 6);

function collate(a, b) {
  if (rank(a) !== rank(b)) return rank(a) - rank(b);
  if (typeof a === 'number') return a - b;
  if (typeof a === 'string') return icu.compare(a, b);
  if (!Array.isArray(a)) return 0;
  for (let i = 0; i < a.length && i < b.length; i++) {
    const c = collate(a[i], b[i]);
    if (c !== 0) return c;
  }
  return a.length - b.length;
}

function inCouchOrder(orig, args) {
  const { startkey, endkey, limit } = args.options;
  if (startkey === undefined && endkey === undefined) return orig();
  delete args.options.startkey;
  delete args.options.endkey;
  delete args.options.limit;
  return orig().then((result) => {
    result.rows = result.rows
      .filter((row) => (startkey === undefined || collate(row.key, startkey) >= 0)
        && (endkey === undefined || collate(row.key, endkey) <= 0))
      .sort((x, y) => collate(x.key, y.key))
      .slice(0, limit);
    return result;
  });
}

// Attachment stubs are written without `digest`, which the CouchDB of the client's time did not
// write and its parser refuses; express-pouchdb still reads it.
function idAndRevFirst(doc) {
  if (!doc || Array.isArray(doc) || doc._id === undefined) return doc;
  const { _id, _rev, ...rest } = doc;
  for (const stub of Object.values(rest._attachments || {})) Object.defineProperty(stub, 'digest', { enumerable: false });
  return _rev === undefined ? { _id, ...rest } : { _id, _rev, ...rest };
}

function installDesignDocs(dbName, ddocNames) {
  const db = new PouchDB(dbName);
  return ddocNames.reduce(
    (done, ddoc) => done.then(() => db.put({ _id: '_design/' + ddoc, ...setup.designDocs[ddoc] })),
    db.info());
}

// Apache layout of the client's ApacheContext -> plain CouchDB paths (LocalContext).
function rewrite(req, res, next) {
  // The client sends `Content-Encoding: UTF-8` (a charset, not a coding), which CouchDB ignores.
  if (/^utf-?8$/i.test(req.headers['content-encoding'] || '')) delete req.headers['content-encoding'];
  const q = req.url.indexOf('?');
  const query = q < 0 ? '' : req.url.slice(q);
  let path = (q < 0 ? req.url : req.url.slice(0, q)).replace(/^\/team\/([^/]+)/, '/$1');
  if (path === '/etc/uuid') {
    path = '/_uuids';
  } else if (path === '/etc/session') {
    path = '/_session';
    req.usersDb = 'users';
  } else if (path === '/_session') {
    req.usersDb = '_users';
  }
  path = path.replace(/^\/([^/]+)\/view\/([^/]+)\/([^/]+)$/, '/$1/_design/$2/_view/$3');
  path = path.replace(/^(\/[^/]+)\/$/, '$1'); // POST /<db>/ (jcouchdb) creates a document
  req.url = req.originalUrl = path + query; // express-pouchdb reads originalUrl too
  next();
}

// Sessions of legacy users: cookie value -> user context. Lost on restart, like everything here.
const sessions = new Map();

function login(req, res, next) {
  const name = String((req.body || {}).name);
  const password = String((req.body || {}).password);
  new PouchDB(req.usersDb).get('org.couchdb.user:' + name).then((user) => {
    if (!user.password_sha || !user.salt) return next(); // not a legacy user: express-pouchdb's turn
    const sha = crypto.createHash('sha1').update(password + user.salt).digest('hex');
    if (sha !== user.password_sha) {
      return res.status(401).json({ error: 'unauthorized', reason: 'Name or password is incorrect.' });
    }
    const cookie = crypto.randomBytes(16).toString('hex');
    const roles = user.roles || [];
    sessions.set(cookie, { name, roles });
    res.set('Set-Cookie', 'AuthSession=' + cookie + '; Version=1; Path=/; HttpOnly');
    res.json({ ok: true, name, roles });
  }, () => next());
}

// Without a session the caller is anonymous: no name and no roles.
function session(req, res) {
  const cookie = /(?:^|;\s*)AuthSession=([^;]*)/.exec(req.headers.cookie || '');
  const s = (cookie && sessions.get(cookie[1])) || { name: null, roles: [] };
  res.json({ ok: true, userCtx: { name: s.name, roles: s.roles } });
}

// A database created through PUT gets its design docs (team databases: `profiles`) before
// the client hears of it.
function withDesignDocs(req, res, next) {
  const send = res.send;
  res.send = function (body) {
    if (res.statusCode !== 201) return send.call(this, body);
    installDesignDocs(req.params.db, setup.databases[req.params.db] || setup.newDatabases).then(
      () => send.call(this, body),
      (err) => { res.status(500); send.call(this, JSON.stringify({ error: 'design_docs', reason: String(err) })); });
    return this;
  };
  next();
}

const app = express();
app.use(rewrite);
app.post('/_session', express.urlencoded({ extended: false }), express.json(), login);
app.get('/_session', session);
app.put('/:db', withDesignDocs);
app.use(couch);

async function main() {
  await new Promise((done) => couch.couchConfig.set('couch_httpd_auth', 'authentication_db', '_stub_auth', done));
  await couch.setPouchDB(PouchDB);
  for (const [name, ddocs] of Object.entries(setup.databases)) await installDesignDocs(name, ddocs);
  app.listen(PORT, '127.0.0.1', () => console.log('Monsoon stand-in listening on http://127.0.0.1:' + PORT));
}

main().catch((err) => { console.error(err); process.exit(1); });
