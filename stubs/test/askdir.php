<?php
// Stand-in for the server's listing script: answers one line, the entries of the folder ?path=
// (relative to this script's folder) in scandir order, folders by name, files with a leading '~'.
$dir= __DIR__.'/'.$_GET['path'];
$names= array();
foreach (scandir($dir) as $name) $names[]= is_dir($dir.'/'.$name) ? $name : '~'.$name;
echo implode(',', $names), "\n";
