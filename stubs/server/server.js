// Stand-in for the app's Parse backend: the real parse-server on PostgreSQL, plus the picture URL route
// GET /imagefile/:objectId that the Android app loads MSGES pictures from. Started by start.sh.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const env = process.env;
const APP_ID = env.APP_ID || 'picmessages';
const CLIENT_KEY = env.CLIENT_KEY || 'picmessages-client';
const MASTER_KEY = env.MASTER_KEY || 'picmessages-master';
const PORT = Number(env.PORT || 1337);
const DATABASE_URI = env.DATABASE_URI || 'postgres://picmessages:picmessages@127.0.0.1:5432/picmessages';
const SERVER_URL = env.SERVER_URL || 'http://localhost:1337/parse';
const BUNDLED_CATEGORIES = [['Qm4LbX1aLv', 'Love'], ['Tr8NcY2bFr', 'Friendship'], ['Wd5PzK3cMo', 'Good morning'],
  ['Hb7RqJ4dBd', 'Birthday'], ['Ed2SvH5eFe', 'Eid'], ['Wg9TuG6fWe', 'Wedding']];
const FILES_DIR = path.resolve(env.FILES_DIR || path.join(__dirname, 'files'));

// The stock adapter always writes under ./files relative to the cwd; pin it to FILES_DIR instead.
class DirFilesAdapter extends FSFilesAdapter {
  _getApplicationDir() { return FILES_DIR; }
}
const filesAdapter = new DirFilesAdapter();

async function main() {
  const parseServer = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    serverURL: SERVER_URL,
    databaseURI: DATABASE_URI,
    allowClientClassCreation: true,
    enableAnonymousUsers: true,
    // The bundled categories keep the ParseIds of the app's database (seeded below).
    allowCustomObjectId: true,
    // Users are readable by all, as on the app's original backend: messages show their sharer's nikName.
    enforcePrivateUsers: false,
    filesAdapter,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', parseServer.app);

  app.get('/imagefile/:objectId', async (req, res) => {
    try {
      const msg = await new Parse.Query('MSGES').get(req.params.objectId, { useMasterKey: true });
      const file = msg.get('ImageFile');
      if (!file || !file.name()) return res.status(404).type('text/plain').send('No ImageFile.');
      const data = await filesAdapter.getFileData(file.name());
      res.type(express.static.mime.lookup(file.name(), 'image/jpeg')).send(data);
    } catch (err) {
      const missing = err.code === Parse.Error.OBJECT_NOT_FOUND || err.code === 'ENOENT';
      res.status(missing ? 404 : 500).type('text/plain').send(missing ? 'Not found.' : String(err.message || err));
    }
  });

  app.listen(PORT, '127.0.0.1', () => {
    console.log(`Parse stand-in on http://127.0.0.1:${PORT}/parse (files in ${FILES_DIR})`);
    seed().catch((err) => console.error('Seeding failed:', err));
  });
}

async function seed() {
  // MSGES point at CAT objects: the app's queries include CATOGREY, which parse-server drops when
  // the CAT object is missing. Seeds the categories of src/main/assets/Messag.db once.
  for (const [objectId, NAME] of BUNDLED_CATEGORIES) {
    const exists = await new Parse.Query('CAT').equalTo('objectId', objectId).first({ useMasterKey: true });
    if (!exists) {
      await fetch(`http://127.0.0.1:${PORT}/parse/classes/CAT`, {
        method: 'POST',
        headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' },
        body: JSON.stringify({ objectId, NAME }),
      });
    }
  }
  // The app's sync reads the first APP_vertion object (the newest version and ad settings): one
  // with this app's version and the app's own defaults.
  if (!(await new Parse.Query('APP_vertion').first({ useMasterKey: true }))) {
    await new Parse.Object('APP_vertion').save({ versionCode: 1, play_store: 'market://details?id=com.dalvevio.PicMessages',
      updateAppDailogCancelable: true, NativeAdd: false, isRondomeAdd: true, LoadInterstitialsAdd: false }, { useMasterKey: true });
  }
}

main().catch((err) => { console.error(err); process.exit(1); });
