// Stands in for a script of the mobile plugin's built-in style: the Angular module that shows
// the generated screens. App/Main.template copies it to www/js/ and reads its module names.
angular.module('builtin.screens', [])
  .factory('screenViews', function () {
    // angular.module('not.a.dependency', []) in a comment is not a contributed module
    return {};
  });
