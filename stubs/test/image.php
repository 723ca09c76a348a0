<?php
// Stand-in for the server side that is told which image the sketch shows: logs ?path= and answers.
error_log('image.php: showing '.$_GET['path']);
echo "ok\n";
