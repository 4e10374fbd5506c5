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

  app.listen(PORT, '127.0.0.1', () => console.log(`Parse stand-in on http://127.0.0.1:${PORT}/parse (files in ${FILES_DIR})`));
}

main().catch((err) => { console.error(err); process.exit(1); });
