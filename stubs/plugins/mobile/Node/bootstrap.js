// Stands in for a Node.js package of the mobile generation plugin (e.g. a Cordova or Angular
// build tool), run by App/Main.template through executeNodeJsPackage in the output directory.
// Usage: node bootstrap.js APP_MODULE [ANGULAR_MODULE...]
// Writes www/js/bootstrap.js: the app's Angular module, depending on the given modules, with the
// screens found in www/screens/ as a constant; prints the path written and the screen count.
'use strict';
const fs = require('fs');
const path = require('path');

const [appModule, ...modules] = process.argv.slice(2);
if (!appModule) {
  console.error('usage: node bootstrap.js APP_MODULE [ANGULAR_MODULE...]');
  process.exit(2);
}
const screens = fs.readdirSync(path.join('www', 'screens'))
  .filter((f) => f.endsWith('.html'))
  .map((f) => f.slice(0, -'.html'.length))
  .sort();
const out = path.join('www', 'js', 'bootstrap.js');
fs.mkdirSync(path.dirname(out), { recursive: true });
fs.writeFileSync(out,
  'angular.module(' + JSON.stringify(appModule) + ', ' + JSON.stringify(modules) + ')\n' +
  '  .constant(\'SCREENS\', ' + JSON.stringify(screens) + ');\n');
console.log(out + ' (' + screens.length + ' screens)');
